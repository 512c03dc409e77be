package br.com.cyveza.noar.net

import br.com.cyveza.noar.protocol.PairResponse

/** Outcome of one pair attempt. */
sealed interface PairResult {
    /**
     * Ok carries the host's response; the other two cases are failures.
     */
    data class Ok(val response: PairResponse) : PairResult
    /** The host refused the pairing; [code] says why. */
    data class Refused(val code: String) : PairResult
    /** The host could not be reached. */
    data object Unreachable : PairResult
}
