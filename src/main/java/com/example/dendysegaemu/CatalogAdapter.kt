package com.example.dendysegaemu

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

/** Карточки сетки каталога: обложка, название и звезда избранного. */
class CatalogAdapter(
    private var games: List<GameCatalogEntry>,
    private val onOpen: (GameCatalogEntry) -> Unit,
    private val onFavoriteChanged: () -> Unit
) : RecyclerView.Adapter<CatalogAdapter.Holder>() {

    fun submitList(items: List<GameCatalogEntry>) {
        games = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_game, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val game = games[position]
        val context = holder.itemView.context
        // A copied cover wins over the bundled asset cover, and the placeholder comes last.
        Glide.with(holder.itemView)
            .load(game.coverFilePath ?: game.coverAssetPath?.let { "file:///android_asset/$it" } ?: game.iconRes)
            .error(R.drawable.ic_game_placeholder)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .centerCrop()
            .into(holder.cover)
        holder.title.text = game.title
        holder.favorite.setImageResource(favoriteIcon(Favorites.isFavorite(context, game.id)))
        holder.favorite.setOnClickListener {
            holder.favorite.setImageResource(favoriteIcon(Favorites.toggle(context, game.id)))
            onFavoriteChanged()
        }
        holder.itemView.setOnClickListener { onOpen(game) }
    }

    override fun getItemCount(): Int = games.size

    private fun favoriteIcon(starred: Boolean): Int =
        if (starred) R.drawable.ic_favorite_on else R.drawable.ic_favorite_off

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val cover: ImageView = view.findViewById(R.id.game_cover)
        val title: TextView = view.findViewById(R.id.game_title)
        val favorite: ImageButton = view.findViewById(R.id.game_favorite)
    }
}
