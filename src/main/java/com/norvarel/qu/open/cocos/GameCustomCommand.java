/*
 * Receives custom commands from a Cocos game and runs them by reflection on Java objects
 * registered under a namespace. onCallCustomCommand checks the command's Bundle for one or two
 * string arguments: a key such as "ns.method" and a JSON argument string. The key
 * "hasNativeMethod" is answered here, and any other key goes to call. An object is looked up in
 * javaScriptNamespaceInterfaces, but a non-null object from JSApiResolver.getApiObj takes its
 * place. A method qualifies only if it is public, carries JavascriptApi or JavascriptInterface,
 * and takes (Object) or, for async calls, (Object, CompletionHandler).
 */
package com.norvarel.qu.open.cocos;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.cocos.game.CocosGameHandle;
import com.norvarel.bridge.base.JSApiResolver;
import com.norvarel.bridge.base.apimodel.AbstractApiHandler;
import com.norvarel.bridge.base.apimodel.CompletionHandler;
import com.norvarel.bridge.base.apimodel.HybridContext;
import com.norvarel.bridge.base.apimodel.JavascriptApi;
import com.norvarel.bridge.base.apimodel.ResponseItem;
import com.norvarel.bridge.base.commoninterface.IWebView;
import com.norvarel.framework.core.utils.JSONUtils;
import com.norvarel.platform.log.Logger;
import com.norvarel.qu.open.cocos.interfaces.ICocosContext;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the IWebView handed to JSApiResolver.init; its evaluateJavascript and callHandler do
 * nothing.
 */
public class GameCustomCommand implements CocosGameHandle.GameCustomCommandListener, IWebView {

    private static final String TAG = GameCustomCommand.class.getSimpleName();

    /**
     * Objects registered under this namespace or under "" are left out of featureMethods by
     * addFeatureMethod.
     */
    private static final String DEFAULT_JAVASCRIPT_OBJECT_NAME = "_dsb"; // js namespace.
    /**
     * Holds one object per namespace, so registering a second object under the same namespace
     * replaces the first.
     */
    private Map<String, Object> javaScriptNamespaceInterfaces = new HashMap<>();
    /**
     * Static, so it is shared by every instance; it maps an annotated method name to its
     * namespace, and a later namespace with the same method name overwrites the earlier entry.
     */
    private static final Map<String, String> featureMethods = new ConcurrentHashMap<>();

    private HybridContext mContext;

    public GameCustomCommand(final ICocosContext cocosContext) {
        // Each getter asks cocosContext again on every call rather than caching, so it returns
        // whatever activity and view cocosContext currently reports.
        mContext = new HybridContext() {
            @Override
            public Context getContext() {
                return cocosContext.getContext();
            }

            @Override
            public Activity getActivity() {
                return cocosContext.getActivity();
            }

            @Override
            public View getWebView() {
                return cocosContext.getView();
            }
        };
        // mContext is already assigned here, so getHybridContext returns it if init calls back
        // into this object.
        JSApiResolver.init(this);
    }

    @Override
    public void onCallCustomCommand(CocosGameHandle.GameCustomCommandHandle handle,
                                    Bundle customCommandParam) {
        // Expected layout, e.g. argc=2, type0="string", "0"="ns.getInfo", type1="string",
        // "1"="{\"data\":{}}".
        int argc = customCommandParam.getInt("argc");
        // With argc 1, arg0 stays "", so call fails on the JSON parse and hasNativeMethod answers
        // false.
        if (argc <= 0 || argc > 2) {
            handle.failure("cocos command called, but wrong number of arguments!");
            return;
        }

        // A single non-"string" argument fails the whole command, but the loop still reads the
        // rest.
        boolean hasWrongType = false;
        String key = "";
        String arg0 = "";

        for (int i = 0; i < argc; i++) {
            String type = customCommandParam.getString("type" + i);
            switch (type) {
                case "string":
                    String paramString = customCommandParam.getString(String.valueOf(i));
                    if (i == 0) { //  function key
                        key = paramString;
                    } else if (i == 1) { // argument object string
                        arg0 = paramString;
                    }
                    break;
                default:
                    hasWrongType = true;
                    break;
            }

        }

        if (hasWrongType) {
            handle.failure("cocos command called, but wrong type of arguments!");
        } else {
            // An exception from hasNativeMethod leaves the answer false, e.g. when "data" is a
            // string that is not JSON.
            if (TextUtils.equals(key, "hasNativeMethod")) {
                boolean hasNativeMethod = false;
                try {
                    hasNativeMethod = hasNativeMethod(arg0);
                } catch (Exception e) {
                }
                // getResp(1, flag) gives errcode 1 and code 0, with the boolean in payload and
                // data.
                handle.pushResult(getResp(1, hasNativeMethod));
                handle.success();
            } else {
                // call answers through the handle itself; its returned string is not used here.
                call(handle, key, arg0);
            }
        }
    }

    /**
     * Accepts {"data":{"name":"ns.foo","type":"syn"}}, the same with "data" as a JSON string, or
     * {"name":...,"type":...} at the top level, and returns true only if the method resolves, is
     * annotated, matches the type, and is known to JSApiResolver or featureMethods.
     */
    public boolean hasNativeMethod(String json) throws JSONException {
        Logger.error(TAG, json);
        JSONObject object;
        Object data = null;
        try {
            object = new JSONObject(json);
            data = object;
            if (object.has("data")) {
                data = object.get("data");
            }
        } catch (JSONException e) {
            data = null;
        }
        if (data == null) {
            return false;
        }
        if (data instanceof String) {
            // A string that is not a JSON object throws JSONException out of this method.
            object = new JSONObject((String) data);
        } else if (data instanceof JSONObject) {
            object = (JSONObject) data;
        } else {
            object = null;
        }
        if (object == null) {
            return false;
        }
        // A missing name gives "", which parseNamespace turns into ["", ""]; no method named ""
        // exists, so the result is false.
        String methodName = object.optString("name");
        if (!TextUtils.isEmpty(methodName)) {
            methodName = methodName.trim();
        }

        String type = object.optString("type");
        if (TextUtils.isEmpty(type)) {
            type = "all";
        } else {
            type = type.trim();
        }
        String[] split = parseNamespace(methodName);
        Object defultObject = this.javaScriptNamespaceInterfaces.get(split[0]);
        Object instance = JSApiResolver.getApiObj(split[0], methodName);
        // Unlike call, both objects get this class's context here, whether or not the registered
        // object already had one.
        if (defultObject instanceof AbstractApiHandler && instance instanceof AbstractApiHandler) {
            AbstractApiHandler absApiHandler = (AbstractApiHandler) defultObject;
            AbstractApiHandler newApiHandler = (AbstractApiHandler) instance;
            newApiHandler.setHybridContext(this.getHybridContext());
            absApiHandler.setHybridContext(this.getHybridContext());
        }
        if (instance != null) {
            defultObject = instance;
        }

        if (defultObject != null) {
            Class<?> cls = defultObject.getClass();
            boolean isAsync = false;
            Method method = null;

            try {
                // The async signature is tried first, so a class with both overloads counts as
                // async.
                method = cls.getMethod(split[1], new Class[]{Object.class, CompletionHandler.class});
                isAsync = true;
            } catch (Exception e) {
                try {
                    method = cls.getMethod(split[1], new Class[]{Object.class});
                } catch (Exception e1) {
                    method = null;
                }
            }

            if (method == null) {
                return false;
            } else if (!this.isJavascriptAnnotation(method)) {
                return false;
            } else if (!"all".equals(type)
                    && (!isAsync || !"asyn".equals(type))
                    && (isAsync || !"syn".equals(type))) {
                return false;
            } else {
                return JSApiResolver.hasMethod(methodName) || hasFeatureMethod(split[0], split[1]);
            }
        } else {
            return false;
        }
    }

    /**
     * Matches by method name alone; the namespace only has to be non-empty, so a name registered
     * under any other namespace also matches.
     */
    private boolean hasFeatureMethod(String object, String methodName) {
        return !TextUtils.isEmpty(object) && featureMethods != null && !featureMethods.isEmpty()
                && featureMethods.containsKey(methodName);
    }

    private void addFeatureMethod(Object object, String namespace) {
        if (TextUtils.isEmpty(namespace) || TextUtils.equals(namespace, DEFAULT_JAVASCRIPT_OBJECT_NAME)) {
            return;
        }
        if (object == null || object.getClass() == null) {
            return;
        }
        // getMethods returns public methods, inherited ones included, so annotated methods of
        // superclasses are recorded too.
        Method[] methodList = object.getClass().getMethods();
        if (methodList == null || methodList.length == 0) {
            return;
        }
        // 存储 ：具有特征的 method name ，namespace
        for (Method method : methodList) {
            if (isJavascriptAnnotation(method)) {
                featureMethods.put(method.getName(), namespace);
            }
        }
    }

    /**
     * Always answers through the handle (failure, or pushResult plus success) and also returns the
     * response JSON; an async call returns null and answers through its CompletionHandler.
     */
    private String call(CocosGameHandle.GameCustomCommandHandle handle, String methodNameFully,
                        String jsonParam) {
        printDebugInfo(methodNameFully + ", " + jsonParam);
        // Trimming first makes " ns.foo " split into ["ns", "foo"].
        String code = methodNameFully.trim();
        String[] split = this.parseNamespace(code);
        String namespace = split[0];
        String ret = null;
        String methodName = split[1];
        Object defultObject = this.javaScriptNamespaceInterfaces.get(namespace);
        Object instance = JSApiResolver.getApiObj(namespace, methodName);
        if (defultObject instanceof AbstractApiHandler && instance instanceof AbstractApiHandler) {
            AbstractApiHandler absApiHandler = (AbstractApiHandler) defultObject;
            AbstractApiHandler newApiHandler = (AbstractApiHandler) instance;
            // The registered object's context is copied only when it has one; otherwise the
            // resolver's instance keeps whatever context it already had.
            if (absApiHandler.getHybridContext() != null) {
                newApiHandler.setHybridContext(absApiHandler.getHybridContext());
            }
        }

        if (instance != null) {
            defultObject = instance;
        }

        if (defultObject == null) {
            String msg = "cocos custom command called, but can't find a corresponded  JavascriptInterface object , please check your code!";
            handle.failure(msg);
            ret = this.getResp();
            return ret;
        } else {
            // If the JSON has no "data" key, the method receives the raw string, e.g. "{\"x\":1}"
            // arrives as that string, while "{\"data\":{\"x\":1}}" arrives as the JSONObject
            // {"x":1}.
            Object data = jsonParam;

            try {
                JSONObject object = new JSONObject(jsonParam);
                if (object.has("data")) {
                    data = object.get("data");
                }
            } catch (JSONException e) {
                handle.failure(String.format("The argument of \"%s\" must be a JSON object string!", methodName));
                return this.getResp();
            }

            Class<?> cls = defultObject.getClass();
            boolean isAsync = false;
            Method method = null;

            try {
                // As in hasNativeMethod, the async signature wins when both overloads exist.
                method = cls.getMethod(methodName, new Class[]{Object.class, CompletionHandler.class});
                isAsync = true;
            } catch (Exception e) {
                try {
                    method = cls.getMethod(methodName, new Class[]{Object.class});
                } catch (Exception e1) {
                    method = null;
                }
            }

            if (method == null) {
                handle.failure("Not find method \"" + methodName + "\" implementation! please check if the  signature or namespace of the method is right ");
                return this.getResp();
            } else if (!this.isJavascriptAnnotation(method)) {
                handle.failure("Method " + methodName + " is not invoked, since  it is not declared with JavascriptInterface annotation! ");
                return this.getResp();
            } else {
                method.setAccessible(true);

                try {
                    if (isAsync) {
                        // All three public entry points go through complete(obj, boolean), which
                        // ignores the flag, so progress data is also pushed and followed by
                        // success; unlike the sync path, the result is not wrapped by getResp.
                        method.invoke(defultObject, new Object[]{data, new CompletionHandler() {
                            public void complete(Object obj) {
                                this.complete(obj, true);
                            }

                            public void complete() {
                                this.complete(null, true);
                            }

                            public void setProgressData(Object obj) {
                                this.complete(obj, false);
                            }

                            public void complete(Object obj, boolean complete) {
                                try {
                                    String jsonStr = null;
                                    // A string that parses as a JSON object is passed through
                                    // unchanged. Any other string is quoted as a JSON string, and
                                    // other objects are serialised.
                                    if (obj instanceof String) {
                                        if (GameCustomCommand.this.isJson(obj.toString())) {
                                            jsonStr = obj.toString();
                                        } else {
                                            jsonStr = JSONObject.quote(obj.toString());
                                        }
                                    } else {
                                        jsonStr = JSONUtils.toJSON(obj);
                                    }
                                    handle.pushResult(jsonStr);
                                    handle.success();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }});
                    } else {
                        // The sync result is wrapped as errcode 1 and code 0, with the return
                        // value in payload and data.
                        ret = getResp(1, method.invoke(defultObject, new Object[]{data}));
                        handle.pushResult(ret);
                        handle.success();
                        return ret;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handle.failure(String.format("Call failed：The parameter of \"%s\" in Java is invalid.", methodName));
                    return this.getResp();
                }

                // An async method answers later through its CompletionHandler.
                return ret;
            }
        }
    }

    private String[] parseNamespace(String code) {
        // Only the last dot splits, so "a.b.c" gives ["a.b", "c"]. With no dot, the
        // namespace is "".
        int pos = code.lastIndexOf('.');
        String namespace = "";
        if (pos != -1) {
            namespace = code.substring(0, pos);
            code = code.substring(pos + 1);
        }

        return new String[]{namespace, code};
    }

    private void printDebugInfo(String msg) {
        Logger.error(TAG, msg);
    }

    /**
     * JavascriptApi is checked first; JavascriptInterface is only checked on API 17 and above.
     */
    private boolean isJavascriptAnnotation(Method method) {
        if (method == null) {
            return false;
        } else {
            String methodName = method.getName();
            if (TextUtils.isEmpty(methodName)) {
                return false;
            }
            JavascriptApi annotationApi = method.getAnnotation(JavascriptApi.class);
            if (annotationApi != null) {
                return true;
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    try {
                        JavascriptInterface jsf = method.getAnnotation(JavascriptInterface.class);
                        if (jsf != null) {
                            return true;
                        }
                    } catch (Exception exx) {
                    }
                }
                return false;
            }
        }
    }

    /**
     * Only JSON objects count, so complete("[1,2]") pushes the quoted string "\"[1,2]\"".
     */
    private boolean isJson(String str) {
        try {
            new JSONObject(str);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Gives errcode -1, code 0, an empty message and null data.
     */
    private String getResp() {
        return this.getResp(-1, null);
    }

    private String getResp(int errCode, Object payload) {
        return this.getResp(errCode, "", payload);
    }

    private String getResp(int errCode, String errmsg, Object payload) {
        ResponseItem item = new ResponseItem();
        item.errcode = errCode;
        item.errmsg = errmsg;
        item.payload = payload;
        // code is 1 only when errCode is 0; errmsg and msg, and payload and data, carry the same
        // values.
        if (errCode == 0) {
            item.code = 1;
        } else {
            item.code = 0;
        }

        item.msg = errmsg;
        item.data = payload;
        return JSONUtils.toJSON(item);
    }

    public HybridContext getHybridContext() {
        return mContext;
    }

    public void addJavascriptObject(Object object) {
        this.addJavascriptObject(object, null);
    }

    @Override
    public void addJavascriptObject(Object object, String namespace) {
        // Handlers get the context before being stored, so they have one even when call later
        // finds no context to copy.
        if (object instanceof AbstractApiHandler) {
            HybridContext hc = this.getHybridContext();
            AbstractApiHandler absApiHandler = (AbstractApiHandler) object;
            absApiHandler.setHybridContext(hc);
        }

        namespace = namespace == null ? "" : namespace;
        if (object != null) {
            this.javaScriptNamespaceInterfaces.put(namespace, object);
        }

        // Runs even for a null object; addFeatureMethod returns early in that case.
        addFeatureMethod(object, namespace);
    }

    @Override
    public Context getContext() {
        return mContext.getContext();
    }

    @Override
    public void evaluateJavascript(String script) {

    }

    @Override
    public void callHandler(String method, Object[] args) {
    }
}
