/*
 * Feeds a grid with one cell per RecetaGrid, showing its titulo and a thumbnail that Picasso loads
 * asynchronously from linksThumbnails. Recycled cells keep their views in a GridHolder tag, so
 * findViewById runs only when a cell is first inflated.
 */
package com.quarenia.tiaflorita;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class AdaptadorImagenes extends BaseAdapter {
	private List<RecetaGrid> items = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;
    public AdaptadorImagenes(Context context, List<RecetaGrid> recetas) {
	        this.context = context;
	        inflater = LayoutInflater.from(context);
	        // The caller's list object itself is kept, replacing the empty initial list, so later
	        // changes to it are what the grid reads.
	        items = recetas;
	}

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i){
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position.
        return i;
    }

    @Override
    public View getView(int posicion, View v, ViewGroup viewGroup) {
        GridHolder vHolder;
        if (v == null) {
            v = inflater.inflate(R.layout.layout_recetas, viewGroup, false);
            vHolder = new GridHolder();
            vHolder.imagen = (ImageView) v.findViewById(R.id.picture);
            vHolder.texto = (TextView) v.findViewById(R.id.text);
            v.setTag(vHolder);
        } 
        else {
            vHolder = (GridHolder) v.getTag();
        }
        RecetaGrid item=(RecetaGrid)getItem(posicion);
        // A recycled cell's ImageView gets the current item's URL, so the image follows the
        // position being bound.
        Picasso.with(context).load(item.linksThumbnails).into(vHolder.imagen);//asigno la imagen al adaptador del grid
        vHolder.texto.setText(item.titulo);//asigno el texto al adaptador del grid
        return v;
        
    }

    static class GridHolder {
        ImageView imagen;
        TextView texto;
    }
}
