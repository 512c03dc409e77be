package br.com.cyveza.noar.ui

/** Reasons a pairing attempt can fail. */
enum class PairError { CODE, EXPIRED, UNREACHABLE, ADDRESS }
