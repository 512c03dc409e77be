/*
 * Lists the three steps a pairing screen can be in.
 */
package br.com.cyveza.noar.ui

enum class PairStep { SEARCH, MANUAL, CODE }
