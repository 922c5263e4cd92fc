@file:JvmName("FragmentPerfilKt")

package br.com.norrivel.divalentini.fragments

/**
 * This key is private, so only code in this file can read or write it.
 */
private val ARG_ID_USUARIO = "ARG_ID_USUARIO"
