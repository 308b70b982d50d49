/*
 * Declares an empty public class in the same package, with no members.
 */
package br.com.vallador.barcode2patho;

public class Main2 {}
