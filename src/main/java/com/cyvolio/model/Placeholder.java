package com.cyvolio.model;

/**
 * Empty class with no fields or methods.
 */
public class Placeholder {
}
