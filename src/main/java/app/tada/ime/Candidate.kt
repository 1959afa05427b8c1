package app.tada.ime

/** 候选词。comment 默认为空串。 */
public data class Candidate(val text: String, val comment: String = "")
