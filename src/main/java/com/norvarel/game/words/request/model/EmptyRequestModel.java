/*
 * Declares a class with no fields, methods or explicit constructors.
 */
package com.norvarel.game.words.request.model;

public class EmptyRequestModel {
}
