/*
 * Feeds a RecyclerView with frame thumbnails, one card per frame in the list given at
 * construction, each card holding a thumbnail image and a selection overlay image. Binding reads
 * the frame at the row position, always sets the thumbnail, and shows the overlay with the same
 * thumbnail only while that frame's state flag is true. A tap on the thumbnail goes through btn,
 * which sends the row's adapter position to the listener passed in. The adapter never sets state
 * itself, so an overlay only changes after a frame's state is set and the adapter is notified.
 */
package com.galretra.horrorcam.lists;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galretra.horrorcam.R;
import com.galretra.horrorcam.interfaces.OnFrameClickListener;
import com.galretra.horrorcam.modelo.Frame;

import java.util.ArrayList;

public class FrameList extends RecyclerView.Adapter<FrameList.ViewHolder> {
    private ArrayList<Frame> frames;
    ImageView imageViewBackup;
    private OnFrameClickListener onFrameClickListener;

    public FrameList(ArrayList<Frame> frames, OnFrameClickListener listener) {
        this.frames = frames;
        this.onFrameClickListener = listener;  // Inicializar, agregar con "="
    }

    @Override
    public FrameList.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // AQUI INFLO EL LAYOUT!!!
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card, parent, false);
        return new FrameList.ViewHolder(view);
    }

    // solo inicializa algunas cosas, aqui no uso el getItemCount.
    // De hecho uso el getAdapterPosition()
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imageViewFrame;
        ImageView imageViewFrameSelected;

        public ViewHolder(View itemView) {
            super(itemView);

            imageViewFrame = itemView.findViewById(R.id.imageView);
            imageViewFrame.setOnClickListener(this);
            imageViewFrameSelected = itemView.findViewById(R.id.iv_selected);

        }


        @Override
        public void onClick(View view) {
            btn(imageViewFrameSelected);
        }

        /**
         * Reports this holder's current adapter position, which the listener can use to index the
         * same frames list.
         */
        public void btn(ImageView imageView){
            onFrameClickListener.onFrameClickPosition(getAdapterPosition());
        }
    }

    @Override
    public void onBindViewHolder(FrameList.ViewHolder holder, int position) {
        holder.imageViewFrame.setImageResource(frames.get(position).getThumb());
        // Both branches are needed because recycled holders keep the last row's overlay
        // visibility; INVISIBLE keeps the overlay's space, so card size doesn't change.
        if(frames.get(position).isState()){
            holder.imageViewFrameSelected.setImageResource(frames.get(position).getThumb());
            holder.imageViewFrameSelected.setVisibility(View.VISIBLE);
        }else{
            holder.imageViewFrameSelected.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return frames.size();
    }

}
