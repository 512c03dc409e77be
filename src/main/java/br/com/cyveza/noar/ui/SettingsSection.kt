/*
 * Lists the five settings sections in declaration order.
 */
package br.com.cyveza.noar.ui

enum class SettingsSection { PCS, MESA, MIXER, DECK, TABLET }
