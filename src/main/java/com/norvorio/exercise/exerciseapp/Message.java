/*
 * Declares an empty public class with no fields or methods.
 */
package com.norvorio.exercise.exerciseapp;

public class Message {
}
