package com.norvarel.game.words.request;

/**
 * The answer of the newer game-server endpoints; same fields as ApiResponse.
 */
public class ApiResponse2<T> extends ApiResponse<T> {
}
