/*
 * Feeds a RecyclerView with effect thumbnails, one card per effect in the list given at
 * construction, each card holding a thumbnail image and a selection overlay image. Binding reads
 * the effect at the row position, always sets the thumbnail, and shows the overlay with the same
 * thumbnail only while that effect's state flag is true. A tap on the thumbnail sends the row's
 * adapter position to the listener passed in. The adapter never sets state itself, so an overlay
 * only changes after an effect's state is set and the adapter is notified to rebind that row.
 */
package com.galretra.horrorcam.lists;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galretra.horrorcam.R;
import com.galretra.horrorcam.interfaces.OnEffectClickListener;
import com.galretra.horrorcam.modelo.Effect;

import java.util.ArrayList;

public class EffectList extends RecyclerView.Adapter<EffectList.ViewHolder> {
    private ArrayList<Effect> effects;
    ImageView imageViewBackup;
    private OnEffectClickListener onEffectClickListener;

    public EffectList(ArrayList<Effect> effects, OnEffectClickListener listener) {
        this.effects = effects;
        this.onEffectClickListener = listener;  // Inicializar, agregar con "="
    }

    @Override
    public EffectList.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // AQUI INFLO EL LAYOUT!!!
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card, parent, false);
        return new EffectList.ViewHolder(view);
    }

    // solo inicializa algunas cosas, aqui no uso el getItemCount.
    // De hecho uso el getAdapterPosition()
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imageViewEffect;
        ImageView imageViewEffectSelected;

        public ViewHolder(View itemView) {
            super(itemView);

            imageViewEffect = itemView.findViewById(R.id.imageView);
            imageViewEffect.setOnClickListener(this);
            imageViewEffectSelected = itemView.findViewById(R.id.iv_selected);

        }


        @Override
        public void onClick(View view) {
            onEffectClickListener.onEffectClickPosition(getAdapterPosition());
        }
    }

    @Override
    public void onBindViewHolder(EffectList.ViewHolder holder, int position) {
        holder.imageViewEffect.setImageResource(effects.get(position).getThumb());
        // The else branch is needed because a recycled holder keeps the previous row's overlay
        // visibility; INVISIBLE rather than GONE keeps the overlay's space, so the card size stays
        // the same either way.
        if(effects.get(position).isState()){
            holder.imageViewEffectSelected.setImageResource(effects.get(position).getThumb());
            holder.imageViewEffectSelected.setVisibility(View.VISIBLE);
        }else{
            holder.imageViewEffectSelected.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return effects.size();
    }

}
