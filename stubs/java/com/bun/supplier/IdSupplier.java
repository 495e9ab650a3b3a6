// Stand-in for the MSA OAID SDK's IdSupplier, not served by any registry: only the members this
// app calls.
package com.bun.supplier;

public interface IdSupplier {
    boolean isSupported();

    String getOAID();

    String getVAID();

    String getAAID();
}
