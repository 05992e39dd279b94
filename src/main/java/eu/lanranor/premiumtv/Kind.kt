/*
 * Item kinds. Item.key prefixes the id with the lower-case name, for example "movie:42".
 */
package eu.lanranor.premiumtv

enum class Kind { LIVE, MOVIE, SERIES, EPISODE }
