package br.com.norrivel.divalentini.fragments

/**
 * This is the key of the fragment argument holding the id.
 */
private const val ARG_ID_PESSOA = "idPessoa"
