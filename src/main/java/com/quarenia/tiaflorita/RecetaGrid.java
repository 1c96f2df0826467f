/*
 * Holds one recipe's id, title and thumbnail link string for a grid.
 */
package com.quarenia.tiaflorita;

public class RecetaGrid {
	int id;
	String titulo;
	String linksThumbnails;
	
	public RecetaGrid(int id, String titulo, String linksThumbnails){
		this.id = id;
		this.titulo = titulo;
		this.linksThumbnails = linksThumbnails;
	}
}
