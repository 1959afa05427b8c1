package app.tada.ime

/** Input schemes, each with the name the engine takes in set_mode. */
enum class EngineMode(val wire: String) {
    FULL("full"),
    DOUBLE_XIAOHE("double_xiaohe"),
    DOUBLE_MICROSOFT("double_microsoft"),
    T9("t9"),
    ENGLISH("english");

    companion object {
        fun fromWire(wire: String?): EngineMode = entries.firstOrNull { it.wire == wire } ?: FULL
    }
}
