package com.quarenia.tiaflorita;

/**
 * One row of the navigation drawer: its title and icon resource.
 */
public class NavDrawerItem {
	String titulo;
	int icono;

	public NavDrawerItem(String titulo, int icono) {
		this.titulo = titulo;
		this.icono = icono;
	}
}
