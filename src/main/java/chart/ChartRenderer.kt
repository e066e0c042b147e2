/*
 * Draws two DataSets, indexed 0 and 1, on an MPAndroidChart bar or line chart, with a marker
 * showing a point's price and its y value. Both render methods first build entries, then call
 * configureAxes on the combined entries, and then wrap each set in a styled data set colored from
 * its DataSet. After that they attach the data, marker and touch settings before invalidate and
 * show. The bar chart plots each point at its list index with amount as height. The line chart
 * plots running amount totals against price. dataSets must hold at least two elements.
 */
package chart

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.widget.TextView
import chart2.ChartPoint
import chart2.DataSet
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.formatNumber
import com.cylaren.trader.controller.helper.extension.show
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import app.context.ViewIds
import app.media.ActivityProvider
import app.media.NumberFormatter
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.github.mikephil.charting.utils.MPPointF
import util.ViewUtils

class ChartRenderer(private val dataSets: List<DataSet>) {


    /**
     * Marker that fills its text view with the depth_chart_marker string, built from the entry's
     * data as a separated number and the entry's y truncated to a Long.
     */
    @SuppressLint("ViewConstructor")
    class CustomMarkerView(context: Context) : MarkerView(context, R.layout.custom_marker_view) {

        override fun refreshContent(entry: Entry, highlight: Highlight) {

            val cumulative = formatNumber(entry.y.toLong())

            // Both renderers store the ChartPoint price as the entry's data, so this is the price
            // of the touched point.
            val number = NumberFormatter.formatWithSeparators(entry.data.toString(), false)

            findViewById<TextView>(ViewIds.markerTextView).text = context.getString(R.string.depth_chart_marker, number, cumulative)

            super.refreshContent(entry, highlight)
        }

        /**
         * Places the marker to the left of the touched point, shifted by its own width plus 20
         * pixels, and 20 pixels below it.
         */
        override fun getOffset() = MPPointF(-(width + 20).toFloat(), 20f)
    }


    /**
     * Bars get consecutive x indexes across both sets. With 3 points in set 0 and 2 in set 1, set
     * 0 takes x 0 to 2 and set 1 takes x 3 to 4. Each bar carries its price as data.
     */
    fun renderBarChart(barChartView: BarChart) {

        val set1 = arrayListOf<BarEntry>()
        val set2 = arrayListOf<BarEntry>()

        ArrayList(dataSets[0].values + dataSets[1].values).forEachIndexed { i, point ->

            if (i >= dataSets[0].values.size)
                set2.add(BarEntry(i.toFloat(), point.amount.toFloat(), point.price))
            else
                set1.add(BarEntry(i.toFloat(), point.amount.toFloat(), point.price))
        }


        val list = arrayListOf<IBarDataSet>()

        val context = barChartView.context

        val yAxis = barChartView.axisLeft
        val xAxis = barChartView.xAxis

        // Kept in x order, so entries[i] is the bar at x i, which the bar label formatter in
        // configureAxes depends on.
        val entries = ArrayList<Entry>(set1 + set2)

        configureAxes(yAxis, xAxis, entries, context, true)

        // Index i pairs set1 with dataSets[0].color and set2 with dataSets[1].color.
        listOf(set1, set2).forEachIndexed { i, set ->

            val dataSet = BarDataSet(set, "set$i")

            dataSet.setDrawValues(false)

            dataSet.setHighLightColor(Color.BLUE)
            dataSet.setHighlightEnabled(true)

            dataSet.setColor(ActivityProvider.getColor2(dataSets[i].color))
            dataSet.setValueTypeface(ViewUtils.getTypeface(context))

            list.add(dataSet)
        }


        // Each bar takes half of the one-unit spacing between x indexes.
        barChartView.setData(BarData(list).apply { setBarWidth(.5f) })

        barChartView.notifyDataSetChanged()

        barChartView.setTouchEnabled(true)
        barChartView.setScaleEnabled(false)
        barChartView.setPinchZoom(false)

        // Registered both ways: the chart draws this marker, and the marker holds the chart.
        CustomMarkerView(context).run {

            barChartView.setMarker(this)
            setChartView(barChartView)
        }

        barChartView.description.setEnabled(false)
        barChartView.legend.setEnabled(false)
        barChartView.setDragEnabled(true)

        barChartView.axisRight.setEnabled(false)

        barChartView.setExtraBottomOffset(15f)
        barChartView.setExtraLeftOffset(5f)
        barChartView.invalidate()
        barChartView.show()
    }

    /**
     * Set 0 is summed from its last point toward its first and then restored to its order, while
     * set 1 is summed from its first point forward. Amounts 1, 2, 3 give y 6, 5, 3 in set 0 and 1,
     * 3, 6 in set 1.
     */
    fun renderLineChart(lineChartView: LineChart) {

        val set1 = cumulativeEntries(dataSets[0].values.reversed()).reversed()
        val set2 = cumulativeEntries(dataSets[1].values)


        val list = arrayListOf<ILineDataSet>()

        val context = lineChartView.context

        val yAxis = lineChartView.axisLeft
        val xAxis = lineChartView.xAxis

        val entries = ArrayList<Entry>(set1 + set2)

        // isBarChart defaults to false here, so configureAxes also sets the x minimum below the
        // lowest price.
        configureAxes(yAxis, xAxis, entries, context)

        listOf(set1, set2).forEachIndexed { i, set ->

            val dataSet = LineDataSet(set, "set$i")

            dataSet.setDrawValues(false)

            dataSet.setColor(ActivityProvider.getColor2(dataSets[i].color))
            dataSet.setValueTypeface(ViewUtils.getTypeface(context))

            dataSet.setDrawCircles(false)

            dataSet.setDrawFilled(true)
            // Stepped lines hold each cumulative value flat until the next price.
            dataSet.setMode(LineDataSet.Mode.STEPPED)
            dataSet.setHighLightColor(Color.BLUE)
            dataSet.setHighlightLineWidth(.4f)

            dataSet.setLineWidth(1f)

            dataSet.setFillColor(ActivityProvider.getColor2(dataSets[i].color))

            list.add(dataSet)
        }


        lineChartView.setData(LineData(list))

        lineChartView.notifyDataSetChanged()

        lineChartView.setTouchEnabled(true)
        lineChartView.setScaleEnabled(false)
        lineChartView.setPinchZoom(false)

        CustomMarkerView(context).run {

            lineChartView.setMarker(this)
            setChartView(lineChartView)
        }

        lineChartView.description.setEnabled(false)
        lineChartView.legend.setEnabled(false)
        lineChartView.setDragEnabled(true)

        lineChartView.axisRight.setEnabled(false)

        lineChartView.setExtraBottomOffset(15f)
        lineChartView.setExtraLeftOffset(5f)
        lineChartView.invalidate()
        lineChartView.show()
    }


    /**
     * Running sum of amount in list order, with x and data both set to price. Amounts 4 and 6 give
     * y 4 and 10. An empty list returns no entries.
     */
    fun cumulativeEntries(list: List<ChartPoint>): ArrayList<Entry> {

        var cumulative = 0f

        val entries = arrayListOf<Entry>()

        list.forEach {

            cumulative += it.amount.toFloat()

            entries.add(Entry(it.price.toFloat(), cumulative, it.price))
        }

        return entries
    }

    /**
     * Styles both axes from the combined entries. When entries is empty it returns before touching
     * either axis, leaving the chart defaults.
     */
    fun configureAxes(yAxis: YAxis, xAxis: XAxis, entries: ArrayList<Entry>, context: Context, isBarChart: Boolean = false) {

        if (entries.isEmpty()) {
            return
        }

        // Line charts get an x minimum half a unit below the lowest price. Bar charts keep the
        // library default.
        if (isBarChart.not()) {

            val minValue = if (entries.isEmpty()) 0f else entries.minOf { it.x }

            xAxis.setAxisMinimum(minValue - .5f)
        }

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
        xAxis.setTextSize(9f)
        xAxis.setTextColor(ActivityProvider.getColor2(R.color.black))
        xAxis.setLabelRotationAngle(-45f)
        xAxis.setTypeface(ViewUtils.getTypeface(context))

        xAxis.setGranularity(1f)
        xAxis.setDrawGridLines(false)
        xAxis.setDrawAxisLine(false)

        // Forces at most 7 x labels. Fewer entries give one label each, so 4 entries give 4
        // labels.
        xAxis.setLabelCount(if (entries.size < 7) entries.size else 7, true)

        // Bar x values are list indexes, so each label is the price stored as data on the entry at
        // that index.
        if (isBarChart) {

            xAxis.setValueFormatter(object : ValueFormatter() {

                override fun getFormattedValue(value: Float) = entries[value.toInt()].data.toString()

            })
        }

        // The y axis always starts at zero.
        yAxis.setAxisMinimum(0f)
        yAxis.setXOffset(2f)
        yAxis.setYOffset(-5f)
        yAxis.setTextColor(ActivityProvider.getColor2(R.color.black))
        yAxis.setTypeface(ViewUtils.getTypeface(context))

        yAxis.setValueFormatter(object : ValueFormatter() {

            // Y labels truncate the value to a Long before formatting.
            override fun getFormattedValue(value: Float) = formatNumber(value.toLong())
        })

        // Forces exactly 8 y labels spread evenly over the axis range.
        yAxis.setLabelCount(8, true)

        yAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART)
    }
}
