@file:JvmName("FragmentPagamentosKt")

package br.com.norrivel.divalentini.fragments

/**
 * This key is shared by newInstance and onCreateView for the client id.
 */
val ARG_ID_CLIENTE = "ARG_ID_CLIENTE"
