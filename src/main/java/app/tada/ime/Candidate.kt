package app.tada.ime

/** 候选词。comment 默认为空串。 */
data class Candidate(val text: String, val comment: String = "")
