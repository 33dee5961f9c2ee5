/*
 * Turns a server-driven home page and a show schedule into flat Item entries stored in
 * DataManager. updateData records the live show, writes the single "liveShow" item, then, when
 * on-demand is enabled, maps tabs by position to fixed parent ids through updateItems. Listeners
 * are notified once, at the end. Because items are keyed by card id and the map is never cleared
 * here, a later write with the same id replaces an earlier one.
 */
package com.dranenor.auto.data

import com.dranenor.auto.data.models.Clip
import com.dranenor.auto.data.models.Item
import com.dranenor.auto.data.models.SDUI
import com.dranenor.auto.data.models.SDUITab
import com.dranenor.auto.data.models.Show
import com.dranenor.auto.data.models.TabType
import com.dranenor.auto.data.util.formatTimeRange
import com.dranenor.auto.data.util.truncateWithEllipsis
import com.renvolia.BuildConfig

class DataUpdater(private val sdui: SDUI, private val schedule: List<Show>, private val liveShow: Show) {
    fun updateData() {
        DataManager.updateLiveShow(liveShow)
        updateLiveShowItem(liveShow)
        val tabs = sdui.data.getRadioHomePage.sections.content.tabs
        if (BuildConfig.ENABLE_ONDEMAND){
            // Tab positions depend on the count: with seven tabs, tab 1 is also filed under
            // livenow_tab, and only tab 0 shows a section header. With any other count, no tab
            // items are written.
            when (tabs.size){
                6 -> {
                    updateItems(tabs[0],"livenow_tab",false,true)
                    updateItems(tabs[1],"competitions_tab")
                    updateItems(tabs[2],"weekday_shows",true,)
                    updateItems(tabs[3],"station_highlights")
                    updateItems(tabs[4],"saturday_shows",true)
                    updateItems(tabs[5],"sunday_shows",true)
                }
                7 -> {
                    updateItems(tabs[1],"livenow_tab")
                    updateItems(tabs[0],"livenow_tab",false,true)
                    updateItems(tabs[2],"competitions_tab")
                    updateItems(tabs[3],"weekday_shows",true,)
                    updateItems(tabs[4],"station_highlights")
                    updateItems(tabs[5],"saturday_shows",true)
                    updateItems(tabs[6],"sunday_shows",true)
                }
            }
        }
        // Needed because updateItem does not notify on its own.
        DataManager.notifyListeners()
    }
    fun updateLiveShowItem(liveShow: Show) {

        val id = "liveShow"
        // Missing title, image or programme id fall back to empty strings, so Item fields never
        // receive null.
        val text = liveShow.title ?: ""
        val detailText = liveShow.timeInfo.startTime.formatTimeRange(liveShow.timeInfo.endTime)
        val imgUrl = liveShow.images?.square ?: ""
        val showId = liveShow.programmeId ?: ""
        // Create a new Item and add it to the map
        val item = Item()
        // The fixed id means each call replaces the previous live entry instead of adding another.
        item.id = id
        item.parentId = "livenow_tab"
        item.text = text
        item.isBrowseable = false
        item.detailText = detailText
        item.imgUrl = imgUrl
        item.showId = showId
        DataManager.updateItem(item)
    }
    /**
     * Reads the live entry from the page header instead of a Show: element 0 gives the title, and
     * element 2's first button's second onClick action gives the showId. Header elements must hold
     * at least three entries. The time range still comes from the constructor's liveShow.
     */
    fun updateLiveShowItem(sdui: SDUI) {
        val header = sdui.data.getRadioHomePage.sections.header
        val imgUrl = header.background.image.default.w1280.url ?: ""
        val id = "liveShow"
        val text = header.elements[0].text
        val buttons = header.elements[2].buttons
        val actions = buttons?.first()?.actions
        val onClick = actions?.onClick
        val secondOnClick = onClick?.get(1)
        val showId = secondOnClick?.showId ?: ""
        val detailText = liveShow.timeInfo.startTime.formatTimeRange(liveShow.timeInfo.endTime)
        // Create a new Item and add it to the map
        val item = Item()
        item.id = id
        item.parentId = "livenow_tab"
        item.text = text ?: ""
        item.detailText = detailText
        item.isBrowseable = false
        item.imgUrl = imgUrl
        item.showId = showId
        DataManager.updateItem(item)

    }

    /**
     * Converts every card of one tab into an Item under tabParentId. The card's second onClick
     * action, at index 1, carries the action type, clip or show id used below.
     */
    fun updateItems(tab: SDUITab, tabParentId: String, isBrowsable: Boolean = false, displaySectionHeader:Boolean = false) {

        val tabType = TabType.fromRawValue(tab.type)

        tab.cards.forEach { card ->

            val id = card.id
            var text: String
            var detailText: String
            var imgUrl = card.cardImage.default.w480.url
            var showId: String
            var clip: Clip? = null

                when(tabType){
                    TabType.HORIZONTAL_TAB -> {
                        // The action type picks the card kind. PLAY_POPUP_STREAM cards become
                        // playable clips, CHANGE_PAGE cards link to a show titled from the
                        // schedule, and any other card is skipped.
                        if(card.primaryActions.buttons[0].actions?.onClick?.get(1)?.actionType == "PLAY_POPUP_STREAM") {
                            showId = card.id
                            clip = card.primaryActions.buttons[0].actions?.onClick?.get(1)?.clip
                            text = card.title?.text ?: ""
                            detailText = card.primaryTitle.metadata.getOrNull(1)?.text ?: ""
                            // A clip's image replaces the card's w480 image.
                            if (clip != null) imgUrl = clip.image
                            // Joins additionalInfo metadata entries 1 and 2, for example "A - B",
                            // overriding the primary-title detail.
                            if (card.additionalInfo != null) detailText = "${card.additionalInfo.metadata[1].text} - ${card.additionalInfo.metadata[2].text}"
                        }else if(card.primaryActions.buttons[0].actions?.onClick?.get(1)?.actionType == "CHANGE_PAGE") {
                            detailText = card.primaryTitle.metadata[0].text
                            showId = card.primaryActions.buttons[0].actions?.onClick?.getOrNull(1)?.location?.showId ?: ""
                            // Yields the title of the first schedule entry with this programmeId,
                            // or an empty string if none matches.
                            val filteredArray = schedule.filter { it.programmeId == showId }.distinctBy { it.programmeId }
                            text = filteredArray.firstOrNull()?.title
                                ?: schedule.filter { it.programmeId == showId }.firstOrNull()?.title ?: ""
                        }else{
                            // Skips only this card; the loop continues.
                            return@forEach
                        }
                    }
                    TabType.THUMBNAIL_TAB -> {
                        detailText = if(card.secondaryTitle?.metadata == null) "" else (card.secondaryTitle?.metadata?.get(0)?.text ?: "")
                        showId = card.primaryActions.buttons[0].actions?.onClick?.get(1)?.showId ?: ""
                        clip = card.primaryActions.buttons[0].actions?.onClick?.get(1)?.clip
                        text = card.primaryTitle.metadata[0].text
                    }
                    TabType.LANDSCAPE_THUMBNAIL_TAB -> {
                        println("Ignoring LANDSCAPE_THUMBNAIL_TAB")
                        // A plain return leaves updateItems entirely, so no card of this tab is
                        // stored.
                        return
                    }
                    // Null is the result when fromRawValue does not recognise the tab type. Such
                    // cards are still stored, with an empty showId and no clip.
                    null ->{
                        println("Unknown Tab")
                        showId = ""
                        text = card.primaryTitle.metadata[0].text
                        detailText = card.secondaryTitle?.metadata?.get(0)?.text ?: ""
                    }
                }

            val item = Item()
            item.id = id
            item.parentId = tabParentId
            // Only the two display texts go through truncateWithEllipsis; the ids and image URL
            // are stored unchanged.
            item.text = text.truncateWithEllipsis()
            item.detailText = detailText.truncateWithEllipsis()
            item.imgUrl = imgUrl
            item.showId = showId
            item.clip = clip
            item.isBrowseable = isBrowsable
            item.sectionHeader = if(displaySectionHeader) tab.heading else ""
            // Keyed by card id, so a card present in two tabs keeps only the parentId of the tab
            // processed last.
            DataManager.updateItem(item)
        }
    }

}
