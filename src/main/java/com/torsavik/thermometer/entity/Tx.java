/*
 * Declares Tx, an empty class with no fields or methods.
 */
package com.torsavik.thermometer.entity;

public class Tx {
}
