package br.com.cyveza.noar.protocol

/** Error codes. */
object Codes {
    /**
     * Each value is the literal text of its code, so renaming a constant keeps behavior but
     * editing a string changes every match against it.
     */
    const val UNSUPPORTED = "UNSUPPORTED"
    const val SCENE_NOT_FOUND = "SCENE_NOT_FOUND"
    const val SOURCE_NOT_FOUND = "SOURCE_NOT_FOUND"
    const val NO_PREVIEW = "NO_PREVIEW"
    const val BUSY = "BUSY"
    const val ENGINE_NOT_READY = "ENGINE_NOT_READY"
    const val PAIR_CODE_INVALID = "PAIR_CODE_INVALID"
    const val PAIR_CODE_EXPIRED = "PAIR_CODE_EXPIRED"
    const val WRONG_PASSWORD = "WRONG_PASSWORD"
    const val TIMEOUT = "TIMEOUT"
    const val INTERNAL = "INTERNAL"

    /** Notice: the connected desktop can't report the On Air scene. */
    const val PROGRAM_UNKNOWN = "PROGRAM_UNKNOWN"

    /** Notice: a new scene appeared on the desktop. */
    const val NOTICE_NEW_SCENE = "NEW_SCENE"
}
