/*
 * Binds a Playlist to a RecyclerView. Each row shows the item at its position. Clicks and
 * context-menu requests on a row reach the two listeners as adapter positions. The playlist can be
 * swapped with setPlaylist, and a null playlist shows no rows.
 */
package com.torvevio.majid.elmohadis.zrikaphone;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per playlist item with its title and description; the current track's row is activated.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder>
{
	public interface OnItemClickListener
	{
		void onItemClick(int index);
	}

	public interface OnItemContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener contextMenuListener;
	public Playlist playlist;

	public AudioListAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener, Playlist playlist)
	{
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// There is no per-item change tracking, so every row is rebound after a swap.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		// A null playlist gives zero rows, so onBindViewHolder is never asked to read from it.
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		AudioItem audioItem = playlist.getItem(position);
		// A position without an item gets empty text rather than keeping the text of a recycled
		// row.
		holder.titleView.setText(audioItem != null ? audioItem.title : "");
		holder.descriptionView.setText(audioItem != null ? audioItem.description : "");
		// Activation is worked out again on each bind, so a row picks up a change of current track
		// only when it is rebound.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView titleView;
		final TextView descriptionView;

		ViewHolder(View itemView)
		{
			super(itemView);
			titleView = (TextView)itemView.findViewById(R.id.item_title);
			descriptionView = (TextView)itemView.findViewById(R.id.item_description);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			if (clickListener != null)
				clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			if (contextMenuListener != null)
				contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
