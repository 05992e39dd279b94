/*
 * Pairs a season number with that season's episode items.
 */
package eu.lanranor.premiumtv

/**
 * Being a data class, seasons with equal number and episodes compare equal.
 */
data class Season(val number: String, val episodes: List<Item>)
