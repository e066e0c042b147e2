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
import ids.ViewIds
import app.media.ActivityProvider
import app.media.NumberFormatter
import ui.ViewUtils

class ChartRenderer(private val dataSets: List<DataSet>) {


    @SuppressLint("ViewConstructor")
    class CustomMarkerView(context: Context) : w9.h_2(context, R.layout.custom_marker_view) {

        override fun a(entry: Entry, highlight: z9.c_2) {

            // The marker shows two values from the entry, the second rounded down to a whole
            // number before formatting.
            val cumulative = entry.c().toLong().formatNumber()

            val number = NumberFormatter.formatWithSeparators(entry.a().toString(), false)

            findViewById<TextView>(ViewIds.markerTextView).text = context.getString(R.string.depth_chart_marker, number, cumulative)

            super.a(entry, highlight)
        }

        /**
         * Places the marker 20 px left of its own width and 20 px below the touched point, so it
         * sits left of and under the finger.
         */
        override fun getOffset() = fa.e_2(-(width + 20).toFloat(), 20f)
    }


    fun renderBarChart(barChartView: BarChart) {

        val set1 = arrayListOf<BarEntry>()
        val set2 = arrayListOf<BarEntry>()

        // Both sets share one index range: with 3 points in the first set and 2 in the second,
        // indices 0–2 go to set1 and 3–4 to set2, so the bars never overlap.
        ArrayList(dataSets[0].values + dataSets[1].values).forEachIndexed { i, point ->

            if (i >= dataSets[0].values.size)
                set2.add(BarEntry(i.toFloat(), point.amount.toFloat(), point.time.toLong()))
            else
                set1.add(BarEntry(i.toFloat(), point.amount.toFloat(), point.time.toLong()))
        }


        val list = arrayListOf<ba.a_2>()

        val context = barChartView.context

        val yAxis = barChartView.axisLeft
        val xAxis = barChartView.xAxis

        val entries = ArrayList<Entry>(set1 + set2)

        configureAxes(yAxis, xAxis, entries, context, true)

        listOf(set1, set2).forEachIndexed { i, set ->

            val dataSet = x9.b_2(set, "set$i")

            dataSet.I0(false)

            dataSet.R0(Color.BLUE)
            dataSet.J0(true)

            dataSet.G0(ActivityProvider.getColor(dataSets[i].color))
            dataSet.K0(ViewUtils.typeface(context))

            list.add(dataSet)
        }


        barChartView.setData(x9.a_2(list).apply { u(.5f) })

        barChartView.B()

        barChartView.setTouchEnabled(true)
        barChartView.setScaleEnabled(false)
        barChartView.setPinchZoom(false)

        CustomMarkerView(context).run {

            barChartView.setMarker(this)
            setChartView(barChartView)
        }

        barChartView.description.g(false)
        barChartView.legend.g(false)
        barChartView.setDragEnabled(true)

        barChartView.axisRight.g(false)

        barChartView.setExtraBottomOffset(15f)
        barChartView.setExtraLeftOffset(5f)
        barChartView.invalidate()
        barChartView.show()
    }

    fun renderLineChart(lineChartView: LineChart) {

        // The first set is summed from its far end and reversed back, so its running total grows
        // away from the middle; the second set sums in its given order.
        val set1 = cumulativeEntries(dataSets[0].values.reversed()).reversed()
        val set2 = cumulativeEntries(dataSets[1].values)


        val list = arrayListOf<ba.e_2>()

        val context = lineChartView.context

        val yAxis = lineChartView.axisLeft
        val xAxis = lineChartView.xAxis

        // Both sets are passed together so the axes are sized for all points.
        val entries = ArrayList<Entry>(set1 + set2)

        configureAxes(yAxis, xAxis, entries, context)

        listOf(set1, set2).forEachIndexed { i, set ->

            val dataSet = x9.j_2(set, "set$i")

            dataSet.I0(false)

            dataSet.G0(ActivityProvider.getColor(dataSets[i].color))
            dataSet.K0(ViewUtils.typeface(context))

            dataSet.X0(false)

            dataSet.T0(true)
            dataSet.Y0(x9.j_2.a_2.STEPPED)
            dataSet.R0(Color.BLUE)
            dataSet.S0(.4f)

            dataSet.V0(1f)

            dataSet.U0(ActivityProvider.getColor(dataSets[i].color))

            list.add(dataSet)
        }


        lineChartView.setData(x9.i_2(list))

        lineChartView.B()

        lineChartView.setTouchEnabled(true)
        lineChartView.setScaleEnabled(false)
        lineChartView.setPinchZoom(false)

        CustomMarkerView(context).run {

            lineChartView.setMarker(this)
            setChartView(lineChartView)
        }

        lineChartView.description.g(false)
        lineChartView.legend.g(false)
        lineChartView.setDragEnabled(true)

        lineChartView.axisRight.g(false)

        lineChartView.setExtraBottomOffset(15f)
        lineChartView.setExtraLeftOffset(5f)
        lineChartView.invalidate()
        lineChartView.show()
    }


    /**
     * Running total of amounts, x = time. For amounts 2, 3, 5 the y values are 2, 5, 10. An empty
     * list gives an empty result.
     */
    fun cumulativeEntries(list: List<ChartPoint>): ArrayList<Entry> {

        var cumulative = 0f

        val entries = arrayListOf<Entry>()

        list.forEach {

            cumulative += it.amount.toFloat()

            entries.add(Entry(it.time.toFloat(), cumulative, it.time.toLong()))
        }

        return entries
    }

    fun configureAxes(yAxis: w9.j_2, xAxis: w9.i_2, entries: ArrayList<Entry>, context: Context, isBarChart: Boolean = false) {

        // Without entries, minOf would throw and the bar label lookup would have no data, so the
        // axes are left as they are.
        if (entries.isEmpty()) {
            return
        }

        if (isBarChart.not()) {

            val minValue = if (entries.isEmpty()) 0f else entries.minOf { it.f() }

            // Starts the x axis half a unit before the smallest x so the first step is not
            // clipped.
            xAxis.H(minValue - .5f)
        }

        xAxis.V(w9.i_2.a_2.BOTTOM)
        xAxis.i(9f)
        xAxis.h(ActivityProvider.getColor(R.color.black))
        xAxis.U(-45f)
        xAxis.j(ViewUtils.typeface(context))

        xAxis.K(1f)
        xAxis.J(false)
        xAxis.I(false)

        // At most 7 labels; fewer entries give one label per entry.
        xAxis.N(if (entries.size < 7) entries.size else 7, true)

        if (isBarChart) {

            xAxis.Q(object : y9.f_2() {

                // Bar x values are list indices, so the label is read from the entry at that
                // index; this relies on entries keeping set1 + set2 order.
                override fun d(value: Float) = entries[value.toInt()].a().toString()

            })
        }

        // The y axis always starts at zero.
        yAxis.H(0f)
        yAxis.k(2f)
        yAxis.l(-5f)
        yAxis.h(ActivityProvider.getColor(R.color.black))
        yAxis.j(ViewUtils.typeface(context))

        yAxis.Q(object : y9.e_2() {

            override fun d(value: Float) = value.toLong().formatNumber()
        })

        yAxis.N(8, true)

        yAxis.g0(w9.j_2.b_2.OUTSIDE_CHART)
    }
}
