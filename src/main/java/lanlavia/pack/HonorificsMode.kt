/*
 * Three-constant enum; callers choose DEFAULT, HON or NOHON.
 */
package lanlavia.pack

enum class HonorificsMode { DEFAULT, HON, NOHON }
