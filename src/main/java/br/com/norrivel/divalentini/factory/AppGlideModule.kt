/*
 * Subclasses Glide's AppGlideModule with no overrides, adding no configuration of its own.
 */
package br.com.norrivel.divalentini.factory

class AppGlideModule : com.bumptech.glide.module.AppGlideModule()
