/*
 * Declares an empty class with no fields or methods.
 */
package de.torlezo.spass.vcs;

public class Hg {

}
