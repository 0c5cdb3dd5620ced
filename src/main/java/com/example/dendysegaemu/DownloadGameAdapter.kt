/*
 * Shows remote games as a RecyclerView list, each row with a cover, name, install status and
 * buttons that pass the game to the install, launch or delete callbacks. submitList replaces the
 * whole list. updateProgress reports download progress for one game, records its percentage and
 * active state by game id, and refreshes only that row. Each bind combines this in-memory state
 * with RemoteGameStore's installed check, so a row shows a progress bar, an install button, or the
 * launch and delete actions.
 */
package com.example.dendysegaemu

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

class DownloadGameAdapter(
  private val onInstall: (RemoteGame) -> Unit,
  private val onLaunch: (RemoteGame) -> Unit,
  private val onDelete: (RemoteGame) -> Unit
) : RecyclerView.Adapter<DownloadGameAdapter.Holder>() {
  private var games: List<RemoteGame> = emptyList()
  /**
   * Holds the last reported percentage for each game id. It is kept after a download stops, so the
   * bar value set on bind comes from here.
   */
  private val progress = mutableMapOf<String, Int>()
  /**
   * Holds the ids of downloads in progress. While an id is here, its row hides both the install
   * button and the installed actions.
   */
  private val installing = mutableSetOf<String>()

  fun submitList(items: List<RemoteGame>) {
    games = items
    notifyDataSetChanged()
  }

  fun updateProgress(game: RemoteGame, value: Int, active: Boolean) {
    progress[game.id] = value
    if (active) installing.add(game.id) else installing.remove(game.id)
    // If the game is not in the current list, only its state is recorded, and that state shows
    // once the game is submitted again.
    val index = games.indexOfFirst { it.id == game.id }
    if (index >= 0) notifyItemChanged(index)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
    val view = LayoutInflater.from(parent.context).inflate(R.layout.item_download_game, parent, false)
    return Holder(view)
  }

  override fun onBindViewHolder(holder: Holder, position: Int) {
    val game = games[position]
    val context = holder.itemView.context
    val installed = RemoteGameStore.isInstalled(context, game)
    if (installed) RemoteGameStore.cacheMissingCoverAsync(context, game)
    val active = game.id in installing
    val value = progress[game.id] ?: 0
    // The local cover is preferred. A blank coverUrl becomes null instead of being loaded, and the
    // placeholder drawable covers that case.
    Glide.with(holder.itemView)
      .load(RemoteGameStore.localCover(context, game) ?: game.coverUrl.takeIf { it.isNotBlank() })
      .error(R.drawable.ic_game_placeholder)
      .placeholder(R.drawable.ic_game_placeholder)
      .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
      .centerCrop()
      .into(holder.cover)
    holder.title.text = game.name
    // The active state takes precedence, so a reinstall in progress reads e.g. "Загрузка: 40%"
    // even when the game is already installed.
    holder.status.text = when {
      active -> "Загрузка: $value%"
      installed -> "Установлена"
      else -> "Не установлена"
    }
    holder.bar.visibility = if (active) View.VISIBLE else View.GONE
    holder.bar.progress = value
    holder.install.visibility = if (!installed && !active) View.VISIBLE else View.GONE
    holder.installedActions.visibility = if (installed && !active) View.VISIBLE else View.GONE
    // Listeners are set again on every bind because holders are recycled and must point at the
    // current game.
    holder.install.setOnClickListener { onInstall(game) }
    holder.launch.setOnClickListener { onLaunch(game) }
    holder.delete.setOnClickListener { onDelete(game) }
    // The row stays selected while any of its three buttons has focus. Selection clears only when
    // focus has left all of them.
    val focusListener = View.OnFocusChangeListener { _, hasFocus ->
      if (hasFocus) holder.itemView.isSelected = true
      else if (!holder.install.hasFocus() && !holder.launch.hasFocus() && !holder.delete.hasFocus()) {
        holder.itemView.isSelected = false
      }
    }
    holder.install.setOnFocusChangeListener(focusListener)
    holder.launch.setOnFocusChangeListener(focusListener)
    holder.delete.setOnFocusChangeListener(focusListener)
  }

  override fun getItemCount(): Int = games.size

  class Holder(view: View) : RecyclerView.ViewHolder(view) {
    val cover: ImageView = view.findViewById(R.id.download_cover)
    val title: TextView = view.findViewById(R.id.download_title)
    val status: TextView = view.findViewById(R.id.download_status)
    val bar: ProgressBar = view.findViewById(R.id.download_progress)
    val install: Button = view.findViewById(R.id.download_install)
    val launch: Button = view.findViewById(R.id.download_launch)
    val delete: Button = view.findViewById(R.id.download_delete)
    val installedActions: LinearLayout = view.findViewById(R.id.download_installed_actions)
  }
}
