/*
 * Shows a portfolio turnover spreadsheet for a chosen date range: data from TurnOverRepository is
 * formatted per column and laid into five TableLayouts (group header, column header, summary
 * footer, security-title side column and data body). Column widths are measured from the header
 * labels, widened for long cell text, and the last visible column is stretched to fill the screen,
 * all before any table is filled. Once laid out, each scroll of the data view is copied onto the
 * header, footer and side views, and touches on those views are forwarded back to it. The date
 * tag, the options sheet's view-by choice and a RESULT_OK from the column settings page each
 * trigger a full reload.
 */
package com.cylaren.trader.controller.turnover

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.core.text.color
import androidx.core.view.children
import androidx.core.view.doOnLayout
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.lifecycleScope

import activity.BaseActivity

import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.createIntent
import com.cylaren.trader.controller.helper.extension.dpToPx
import com.cylaren.trader.controller.helper.extension.formatDouble
import com.cylaren.trader.controller.helper.extension.formatLong
import com.cylaren.trader.controller.helper.extension.getColorCompat
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.show
import com.cylaren.trader.controller.helper.extension.toDateString

import com.google.android.material.bottomsheet.BottomSheetDialog

import app.ui.binding.SpreadsheetCellBinding

import app.media.Browser
import app.dto.TurnOverDto
import java.util.Calendar
import app.media.DialogHelper

import kotlin.math.roundToLong

import kotlinx.android.synthetic.main.activity_turnover.*

import app.dto.SecurityPortfolioItem

import app.data.repository.TurnOverRepository

import app.settings3.AppSettings

import util.ViewUtils

class TurnOverPage : BaseActivity() {

    /**
     * Latest repository result; null until the first successful load, and renderTables and
     * buildFooterRows assert result and summary with !!, so they may run only after onSuccess has
     * set it.
     */
    private var turnOverData: TurnOverDto? = null
    /**
     * Both ends come from the date tag; while one is still null, reloadData sends an empty string
     * in its place.
     */
    private var endDate: Calendar? = null
    private var startDate: Calendar? = null
    /**
     * Index into turnover_view_by_types chosen in the options sheet; 0 asks the repository for the
     * grouped view, any other index for the ungrouped one.
     */
    private var selectedViewBy = 0
    /**
     * Kept disabled from setupToolbar until a load succeeds.
     */
    private var toolsButton: View? = null
    /**
     * One width per entry of turnover_columns, in header-label order; a hidden sub column holds 0,
     * which later steps treat as a column to leave alone.
     */
    private var columnWidths: MutableList<Int> = mutableListOf()

    companion object {
        // Width of the single side-header column and of the space kept free for it when
        // stretching; ROW_HEIGHT is the fixed height of every row in all tables.
        private val DEFAULT_COLUMN_WIDTH = 80.dpToPx()
        private val ROW_HEIGHT = 40.dpToPx()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_turnover)

        setupToolbar()
        setupDateTag()

        reloadData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any child activity returning RESULT_OK causes a reload; the column settings page is the
        // one launched here, with request code 0.
        if (resultCode == RESULT_OK) reloadData()
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun setupToolbar() {
        setActionBarTitleRes(R.string.portfolio_turnover)
        toolsButton = addLeftIcon(R.drawable.icon_tools_white) { onToolsClicked(it) }
        toolsButton?.isEnabled = false
        addLeftIcon(R.drawable.icon_help_white) { onHelpClicked(it) }
    }

    private fun setupDateTag() {
        // Preselects the previous month and forbids deselecting, so a range always stays chosen;
        // each later change stores both ends and reloads.
        dateTagView.selectPreviousMonth()
        dateTagView.canDeselectTag = false

        dateTagView.setOnDateChangeListener { start, end ->
            startDate = start
            endDate = end
            reloadData()
        }
    }

    private fun reloadData() {
        // The bar is shown for the request and hidden by onResult whatever the outcome;
        // renderTables may also hide it later.
        progressBar.show()
        val startText = startDate?.toDateString()
        val endText = endDate?.toDateString()
        val viewByGroup = selectedViewBy == 0

        TurnOverRepository()
            .getTurnOver(startText.orEmpty(), endText.orEmpty(), viewByGroup)
            .runOn(lifecycleScope, this)
            .onSuccess { dto ->
                turnOverData = dto
                // The data is stored first because renderTables reads it, then the tables are
                // rebuilt and scroll syncing is bound to the new layout.
                toolsButton?.isEnabled = true
                renderTables()
                bindScrollSync()
            }
            .onResult { progressBar?.hide() }
    }

    private fun renderTables() {
        // Group labels for the top header row; turnover_columns below gives one label per data
        // column.
        val primaryArray = resources.getStringArray(R.array.turnover_primary_columns)
        val primaryLabels = primaryArray.toList()

        val columnArray = resources.getStringArray(R.array.turnover_columns)
        val columnLabels = columnArray.toList()

        // Header labels give the starting widths; columns hidden in the settings measure as 0.
        columnWidths = measureColumnWidths(columnLabels)

        val items = turnOverData?.result!!
        val sideLabels = items.map { listOf(it.securityTitle) }
        val cells = buildRows()

        // Widen each row's longest cell column when its text does not fit
        cells?.forEach { row ->
            val longestText = row.maxBy { it.length }
            // Only the longest text in each row is measured, at the first column holding that
            // text; a width only grows, and a hidden 0 column stays 0. Example: header width 150
            // and a cell measuring 170 plus 16 padding make the column 186.
            val columnIndex = row.indexOf(longestText)

            val inflater = layoutInflater
            val cellBinding = SpreadsheetCellBinding.inflate(inflater)
            val paint = cellBinding.cellLabel.paint
            val padding = cellBinding.cellLabel.paddingLeft + cellBinding.cellLabel.paddingRight
            val newWidth = paint.measureText(row[columnIndex].toString()).toInt() + padding

            if (columnWidths[columnIndex] < newWidth && columnWidths[columnIndex] != 0)
                columnWidths[columnIndex] = newWidth
        }

        // Stretch the last visible column so the table fills the screen
        val maxWidth = resources.displayMetrics.widthPixels - DEFAULT_COLUMN_WIDTH
        // The target is the screen width minus the side column. Example: screen 1080, side column
        // 240, widths summing to 700: the last non-zero column gains 140, so the total reaches
        // 840.
        val totalWidth = columnWidths.sum()
        if (totalWidth < maxWidth) {
            val reversedColumnWidthIndex = columnWidths.indexOfLast { it != 0 }

            // With every column hidden there is nothing to stretch, and the progress bar is hidden
            // here.
            if (reversedColumnWidthIndex < 0) {
                progressBar.hide()
            } else {
                val lastNonZeroItem = columnWidths[reversedColumnWidthIndex]
                columnWidths[reversedColumnWidthIndex] = lastNonZeroItem + (maxWidth - totalWidth)
            }
        }

        // Group widths are sums of the final column widths, so they must be computed after the
        // widening and stretching above.
        val primaryWidths = getPrimaryGroupWidths()

        val primaryHeaderTable = primaryHeaderTableView
        primaryHeaderTable.fillSpreadsheetStrings(listOf(primaryLabels), 1, true, primaryWidths)

        val headerTable = headerTableView
        headerTable.fillSpreadsheetStrings(listOf(columnLabels), 1, true, columnWidths)

        val footerTable = footerTableView
        footerTable.fillSpreadsheet(buildFooterRows(), 1, true, columnWidths)

        val sideHeaderTable = sideHeaderTableView
        // The side header gets one title per item and the default single-column width, matching
        // the space kept free by maxWidth.
        sideHeaderTable.fillSpreadsheetStrings(sideLabels, sideLabels.size, true)

        val dataTable = dataTableView
        // Once laid out, the data table reports its total width; after 100 ms the data view is
        // scrolled horizontally to that x and the progress bar is hidden.
        dataTable.fillSpreadsheet(cells!!, cells.size, false, columnWidths) { scrollPosition ->
            val scrollView = dataScrollView
            scrollView.postDelayed(
                {
                    dataScrollView.scrollTo(scrollPosition, 0)
                    progressBar.hide()
                }, 100
            )
        }
    }

    // Keeps the header, footer and side tables aligned with the scrolled data table
    private fun syncScrollPositions(primaryWidths: List<Int>) {
        val dataScrollHorizontal = dataScrollView.scrollX

        // primaryWidths holds cumulative group edges such as [0, 300, 700]; the loop finds the
        // group whose span contains scrollX, and a list with fewer than two edges skips it. offset
        // is the scroll that puts that group's right edge at the header viewport's right edge.
        // Example: viewport 400 and scrollX 350 fall in 300..700 with offset 300, so the header
        // follows to 350; with edges [0, 1000] and scrollX 200, offset is 600 and the header moves
        // to 600.
        for (index in 0..(primaryWidths.size - 2)) {
            val start = primaryWidths[index]
            val end = primaryWidths[index + 1]

            val offset = end - primaryHeaderScrollView.width
            if (start <= dataScrollHorizontal && dataScrollHorizontal < end) {
                if (offset <= dataScrollHorizontal && dataScrollHorizontal <= end) {
                    primaryHeaderScrollView.scrollTo(dataScrollHorizontal, 0)
                } else {
                    primaryHeaderScrollView.scrollTo(offset, 0)
                }
                break
            }
        }

        // Column header and footer follow horizontally and the side header vertically, so columns
        // and titles stay aligned with the data.
        headerScrollView.scrollTo(dataScrollHorizontal, 0)
        footerScrollView.scrollTo(dataScrollHorizontal, 0)
        sideHeaderScrollView.scrollTo(0, dataScrollView.scrollY)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun bindScrollSync() {
        // Edges are read only after the primary header has laid out, since child widths are 0
        // before that; the captured list is reused by every later scroll callback.
        primaryHeaderTableView.doOnLayout {
            val primaryWidths = getPrimaryHeaderWidths()

            // The view tree observer reports scrolls anywhere in the window, and each one resyncs
            // from dataScrollView's current position.
            dataScrollView.viewTreeObserver.addOnScrollChangedListener {
                syncScrollPositions(primaryWidths)
            }
        }

        // Touches on the four mirror views are handed to dataScrollView, so dragging a header
        // scrolls the data table, whose scroll then moves all the mirrors.
        listOf(
            primaryHeaderScrollView,
            headerScrollView,
            footerScrollView,
            sideHeaderScrollView
        ).forEach { view ->
            view.setOnTouchListener { _, event -> dataScrollView.dispatchTouchEvent(event) }
        }
    }

    /**
     * Wraps each string in a SpannableString and delegates; default widths give each first-row
     * column DEFAULT_COLUMN_WIDTH, or none when data is empty.
     */
    private fun TableLayout.fillSpreadsheetStrings(
        data: List<List<String>>,
        rowsCount: Int,
        shouldStyleHeader: Boolean,
        tableWidths: List<Int> = List(data.getOrNull(0)?.size ?: 0) { DEFAULT_COLUMN_WIDTH },
        onLayoutReady: (Int) -> Unit = {}
    ) {
        fillSpreadsheet(
            data.map { row -> row.map { SpannableString(it) } },
            rowsCount, shouldStyleHeader, tableWidths, onLayoutReady
        )
    }

    /**
     * Rebuilds the table from scratch: rowsCount must not exceed data.size, and with default
     * widths data must have a first row. The table is sized to the sum of all widths by rowsCount
     * rows of ROW_HEIGHT.
     */
    private fun TableLayout.fillSpreadsheet(
        data: List<List<SpannableString>>,
        rowsCount: Int,
        shouldStyleHeader: Boolean,
        tableWidths: List<Int> = List(data[0].size) { DEFAULT_COLUMN_WIDTH },
        onLayoutReady: (Int) -> Unit = {}
    ) {
        val tableLayout = this
        val inflater = LayoutInflater.from(this@TurnOverPage)
        val totalTableWidth = tableWidths.sum()

        removeAllViewsInLayout()
        updateLayoutParams {
            width = totalTableWidth
            height = rowsCount * ROW_HEIGHT
        }

        repeat(rowsCount) {
            val columnCount = this@TurnOverPage.resources.getStringArray(R.array.turnover_primary_columns).size

            // A widths list as long as the primary labels is treated as the group header and
            // filtered by the visible group columns; any other length uses the visible sub
            // columns. Single-width tables such as the side header skip filtering. Example:
            // visible [0, 2] over widths [90, 0, 120] gives [90, 120] and the row's cells 0 and 2.
            val visibleColumns = if (tableWidths.size == columnCount) {
                TurnOverColumnSettingsPage.getGroupColumns(this@TurnOverPage)
            } else {
                TurnOverColumnSettingsPage.getSubColumns(this@TurnOverPage)
            }
            val reducedWidths = if (tableWidths.size > 1)
                visibleColumns.map { i -> tableWidths[i] }
                    .toList() else tableWidths
            val cells = if (tableWidths.size > 1)
                visibleColumns.map { colIndex -> data[it][colIndex] }
                    .toList() else data[it]

            val row = TableRow(this@TurnOverPage)

            // Inflating with the row as root but unattached gives each cell TableRow layout
            // params, which updateLayoutParams then sets to the filtered width and ROW_HEIGHT.
            cells.forEachIndexed { index, cell ->
                val cellView = inflater.inflate(
                    R.layout.layout_spreadsheet_cell_item,
                    row,
                    false
                )

                if (shouldStyleHeader) {
                    cellView.setBackgroundResource(R.drawable.shape_spreadsheet_header_cell)
                }

                cellView.findViewById<TextView>(R.id.textView).text = cell

                cellView.updateLayoutParams {
                    width = reducedWidths[index]
                    height = ROW_HEIGHT
                }

                row.addView(cellView)
            }

            tableLayout.addView(row)
        }

        // After layout the parent is invalidated to redraw, and the callback receives the full
        // width, including hidden zero-width columns.
        tableLayout.doOnLayout {
            (tableLayout.parent as ViewGroup).invalidate()
            onLayoutReady.invoke(totalTableWidth)
        }
    }

    /**
     * Null when no data has loaded; otherwise one list of cells per result item.
     */
    private fun buildRows(): List<List<SpannableString>>? = turnOverData?.result
        ?.map { item -> buildRowCells(item) }

    /**
     * Builds one cell per turnover_columns position, so columnWidths must already cover every
     * position; renderTables sets it before this runs for the rows and the footer.
     */
    private fun buildRowCells(item: SecurityPortfolioItem): List<SpannableString> {
        val columns = resources.getStringArray(R.array.turnover_columns)
        val viewIndices = columns.indices
        return viewIndices.map { position ->
            val cell = buildCell(position, item)
            val header = columnWidths[position]
            val cellText = listOf(cell.toString())

            measureColumnWidths(cellText)[0]

            cell
        }
    }

    /**
     * row is the column position here; each position maps to one formatted item field, and
     * positions past 25 yield an empty cell. Signed columns come back already coloured.
     */
    private fun buildCell(row: Int, item: SecurityPortfolioItem) = when (row) {
        0 -> formatAmount(item.startNumberOfShares)
        1 -> formatValue(item.startAverageBuyPrice)
        2 -> formatValue(item.startAssetValue)

        3 -> formatAmount(item.startBuyPrice)
        4 -> formatValue(item.startAssetCost)
        5 -> formatDecimal(item.startAssetPercentage)
        6 -> formatSignedValue(item.startUnRealizedGain)

        7 -> formatAmount(item.eraBuyQuantity)
        8 -> formatValue(item.eraAverageBuyPrice)
        9 -> formatAmount(item.eraTotalBuyPrice)

        10 -> formatAmount(item.eraSaleQuantity)
        11 -> formatValue(item.eraAverageSalePrice)
        12 -> formatValue(item.eraTotalSalePrice)

        13 -> formatAmount(item.eraUnderwritingQuantity)
        14 -> formatValue(item.eraTotalUnderwritingPrice)

        15 -> formatAmount(item.eraCapitalIncreaseQuantity)

        16 -> formatAmount(item.endNumberOfShares)

        17 -> formatAmount(item.endBuyPrice)
        18 -> formatValue(item.endAssetCost)
        19 -> formatDecimal(item.endAssetPercentage)
        20 -> formatValue(item.endCapital)
        21 -> formatSignedValue(item.endUnRealizedGain)

        22 -> formatSignedValue(item.eraUnRealizedGain)
        23 -> formatValue(item.eraCashGain)
        24 -> formatSignedValue(item.eraGain)
        25 -> formatSignedValue(item.eraRealizedGain)

        else -> ""
    }.let { SpannableString(it) }

    /**
     * The footer is the summary formatted like any other row; summary must be non-null.
     */
    private fun buildFooterRows(): List<List<SpannableString>> =
        listOf(buildRowCells(turnOverData?.summary!!))

    // Cumulative right edges of the primary header cells, starting at 0
    private fun getPrimaryHeaderWidths(): List<Int> = if (primaryHeaderTableView.childCount > 0) {
        val firstRow = primaryHeaderTableView.getChildAt(0) as ViewGroup
        // Child widths 300 and 400 fold to [0, 300, 700].
        firstRow.children.runningFold(0) { total, child -> total + child.width }.toList()
    } else emptyList()

    /**
     * One total per column group. Example: group 0..2 with widths 100, 0 and 120 gives 220, so
     * hidden sub columns add nothing.
     */
    private fun getPrimaryGroupWidths() = TurnOverColumnSettingsPage.getColumnGroups()
        .map { sumColumnWidths(it) }

    private fun sumColumnWidths(group: IntRange): Int {
        var total = 0
        for (position in listOf(group).flatten())
            total += columnWidths[position]
        return total
    }

    /**
     * "--" passes through; whole numbers format as Long, and anything else is parsed as Double,
     * which throws on non-numeric text.
     */
    private fun formatAmount(input: String): String = if (input == "--") input
    else input.toLongOrNull()?.formatLong() ?: input.toDouble().formatDouble()

    /**
     * "--" and "0" pass through unchanged; others round to the nearest whole number, so "1234.6"
     * becomes 1235 before formatLong.
     */
    private fun formatValue(input: String, shouldShowSign: Boolean = false): String =
        if (input == "--" || input == "0") input
        else input.toDouble().roundToLong().formatLong(shouldShowSign)

    private fun formatDecimal(input: String): String = if (input == "--") input
    else input.toDouble().formatDouble()

    /**
     * Negatives are wrapped in parentheses in the negative colour, positives are drawn in the
     * positive colour, and pass-through values stay uncoloured.
     */
    private fun formatSignedValue(input: String): SpannableString {
        val formatted = formatValue(input, true)
        if (formatted == "--" || formatted == "0") return SpannableString(formatted)

        val spannable = SpannableStringBuilder()
        val positiveColor = getColorCompat(R.color.positiveColor)
        val negativeColor = getColorCompat(R.color.negativeColor)
        // 1 xor 1 is 0 and 1 xor 0 is 1: with signs shown nothing is cut, otherwise the leading
        // sign is dropped. Example: "-1200" renders as "(1200)" with signs hidden and "(-1200)"
        // with signs shown.
        val markerCharCount = 1 xor (if (AppSettings().isNumberSignShown()) 1 else 0)

        when {
            formatted.startsWith("-") ->
                spannable.color(negativeColor) { append("(${formatted.substring(markerCharCount)})") }

            formatted.startsWith("+") ->
                spannable.color(positiveColor) { append(formatted.substring(markerCharCount)) }

            else -> spannable.append(formatted)
        }

        return SpannableString.valueOf(spannable)
    }

    private fun measureColumnWidths(labels: List<String>): MutableList<Int> {
        // An unattached cell from the same layout supplies the text paint and padding, so measured
        // widths match real cells; a label whose list index is a hidden sub column measures 0.
        val cellView = LayoutInflater.from(this)
            .inflate(
                R.layout.layout_spreadsheet_cell_item, container, false
            )
        val textView = cellView.findViewById<TextView>(R.id.textView)
        val padding = textView.paddingLeft + textView.paddingRight

        return labels.mapIndexed { index, label ->
            if (!TurnOverColumnSettingsPage.isSubColumnVisible(index)) return@mapIndexed 0
            textView.paint.measureText(label).toInt() + padding
        } as MutableList<Int>
    }

    private fun showOptionsSheet() {
        // Set only after a view-by choice; the cancel listener reloads only then, so closing the
        // sheet without a change sends no request.
        var needUpdateTableData = false
        val sheetView = inflateItem(R.layout.layout_turnover_bottom_sheet)
        val dialog = BottomSheetDialog(this)
        dialog.setContentView(sheetView)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
        dialog.setOnCancelListener {
            if (needUpdateTableData) reloadData()
        }

        sheetView.findViewById<TextView>(R.id.viewBySelector)?.also { viewBySelectorButton ->
            val viewByOptions = resources.getStringArray(R.array.turnover_view_by_types)
            viewBySelectorButton.text = viewByOptions[selectedViewBy]

            viewBySelectorButton.setOnClickListener {
                DialogHelper.showSelectDialog(
                    this@TurnOverPage,
                    R.array.turnover_view_by_types,
                    object : DialogHelper.OptionSelectListener {
                        override fun onItemSelected(selectedIndex: Int) {
                            selectedViewBy = selectedIndex
                            viewBySelectorButton.text = viewByOptions[selectedViewBy]
                            needUpdateTableData = true
                            // cancel is used so that the cancel listener runs and reloads with the
                            // new selection.
                            dialog.cancel()
                        }
                    }
                )
            }
        }

        sheetView.findViewById<TextView>(R.id.columnSettingButton).setOnClickListener {
            // dismiss does not fire the cancel listener; a reload for new column settings comes
            // from onActivityResult instead.
            dialog.dismiss()
            startActivityForResult(
                createIntent(TurnOverColumnSettingsPage::class.java, Bundle()),
                0
            )
        }
    }

    private fun onToolsClicked(view: View) {
        showOptionsSheet()
    }

    private fun onHelpClicked(view: View) {
        // Opens the help page for this screen in a browser.
        Browser.openUrl(this, "https://docs.example/portfoturnover")
    }
}
