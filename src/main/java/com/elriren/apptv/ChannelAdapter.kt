package com.elriren.apptv

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Adapter für ListView.
 * Nutzt item_channel.xml für jede Zeile.
 */
class ChannelAdapter(
    private val context: Context,
    private val channels: List<TVChannel>,
    private val epgData: Map<String, EpgProgramme>
) : BaseAdapter() {

    /**
     * Times are formatted in the device's default time zone, so a programme shows local clock
     * times.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val defaultLogoRes: Int = R.drawable.logo_iptv   // dein Standard-Drawable

    override fun getCount(): Int = channels.size
    override fun getItem(position: Int): Any = channels[position]
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val inflater = LayoutInflater.from(context)
        // Reuses the recycled row when ListView hands one in; otherwise it inflates without
        // attaching, because ListView adds the row itself.
        val view = convertView ?: inflater.inflate(R.layout.item_channel, parent, false)

        val logoView: ImageView = view.findViewById(R.id.itemLogo)
        val nameView: TextView  = view.findViewById(R.id.itemName)
        val epgView: TextView   = view.findViewById(R.id.itemEpg)

        val channel = channels[position]

        // Logo laden
        val listLogoUrl = channel.listLogoUrl
        if (!listLogoUrl.isNullOrEmpty()) {
            Glide.with(context)
                .load(listLogoUrl)
                .placeholder(defaultLogoRes)
                .error(defaultLogoRes)
                .into(logoView)
        } else {
            // A recycled row may still be loading its earlier channel's logo; that load is
            // cancelled so it cannot replace this one. A listLogoResId of 0 means there is no
            // resource, so the default logo is shown instead.
            Glide.with(context).clear(logoView)
            logoView.setImageResource(channel.listLogoResId.takeIf { it != 0 } ?: defaultLogoRes)
        }

        // Name setzen
        nameView.text = channel.name

        // EPG setzen
        val currentProgram = epgData[channel.name]
        // The EPG lookup is keyed by channel name, so the name must equal the name EpgLoader
        // derives through channelIdMap.
        if (currentProgram != null) {
            epgView.text = context.getString(
                R.string.epg_item_format,
                timeFormat.format(currentProgram.start),
                timeFormat.format(currentProgram.stop),
                currentProgram.title
            )
        } else {
            epgView.text = context.getString(R.string.no_epg_info)
        }

        return view
    }
}
