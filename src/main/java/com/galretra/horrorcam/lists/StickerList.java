/*
 * Feeds a RecyclerView with sticker thumbnails, one card per sticker in the list given at
 * construction. Binding sets only the thumbnail image and reads no state flag, so the cards show
 * no selection. A tap on the thumbnail sends the row's adapter position to the sticker click
 * listener passed in, which can use it to index the same list. The list is held by reference, so
 * the caller's later changes appear after the adapter is notified.
 */
package com.galretra.horrorcam.lists;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galretra.horrorcam.R;
import com.galretra.horrorcam.interfaces.OnStickerClickListener;
import com.galretra.horrorcam.modelo.Sticker;

import java.util.ArrayList;

public class StickerList extends RecyclerView.Adapter<StickerList.ViewHolder> {
    private ArrayList<Sticker> stickers;
    ImageView imageViewBackup;
    private OnStickerClickListener onStickerClickListener;

    public StickerList(ArrayList<Sticker> stickers, OnStickerClickListener listener) {
        this.stickers = stickers;
        this.onStickerClickListener = listener;  // Inicializar, agregar con "="
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // AQUI INFLO EL LAYOUT!!!
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card, parent, false);
        return new ViewHolder(view);
    }

    // solo inicializa algunas cosas, aqui no uso el getItemCount.
    // De hecho uso el getAdapterPosition()
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imageViewSticker;

        public ViewHolder(View itemView) {
            super(itemView);

            imageViewSticker = itemView.findViewById(R.id.imageView);
            imageViewSticker.setOnClickListener(this);

        }


        @Override
        public void onClick(View view) {
            onStickerClickListener.onStickerClickPosition(getAdapterPosition());
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Every bind overwrites the image, so a recycled holder never keeps a previous sticker's
        // thumbnail.
        holder.imageViewSticker.setImageResource(stickers.get(position).getThumb());
    }

    @Override
    public int getItemCount() {
        return stickers.size();
    }

}
