/*
 * Computes one year's Chinese patent annual fee, or a year-by-year plan. quote finds the fee year
 * from the application date, takes that year's base fee from the table, and multiplies it by the
 * reduction or open-licence factor. It then places asOf against the due date and the six-month
 * late window to pick a phase, and adds a late fee or the restoration fee. plan calls quote once
 * per year with today's date and keeps only the date and fee fields. All shared state is the
 * constant table and rates.
 */
package com.nortafen.app.data

import com.nortafen.app.platform.daysBetween
import com.nortafen.app.platform.todayLocalDate
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

/**
 * 中国专利年费计算：按申请日划分年度，给出年费、缴费截止日、滞纳期、费减与恢复费。
 */
object PatentFee {
    /** 年费规则版本。 */
    const val RULE_VERSION = "2026-10-14"

    enum class Type(val key: String, val label: String) {
        INVENTION("invention", "发明专利"),
        UTILITY("utility", "实用新型"),
        DESIGN("design", "外观设计"),
    }

    /** 费减档位（取其一）。 */
    enum class Reduction(val key: String, val label: String, val factor: Double) {
        /**
         * factor is what remains payable: SINGLE turns a 1200 base into 180.
         */
        NONE("none", "未备案 / 不适用", 1.0),
        SINGLE("single", "个人或小微企业（减 85%）", 0.15),
        MULTI("multi", "两个及以上主体（减 70%）", 0.30),
    }

    /**
     * REGISTRATION means there is no due date (year 1). The other three depend on where asOf falls
     * against the due date and the late deadline.
     */
    enum class Phase { REGISTRATION, BEFORE_DUE, IN_LATE, TERMINATED }

    /** 各类专利年费表：[起始年, 截止年, 年费]。 */
    private val STANDARD: Map<Type, List<Triple<Int, Int, Double>>> = mapOf(
        Type.INVENTION to listOf(
            Triple(1, 3, 900.0), Triple(4, 6, 1200.0), Triple(7, 9, 2000.0),
            Triple(10, 12, 4000.0), Triple(13, 15, 6000.0), Triple(16, 20, 8000.0),
        ),
        Type.UTILITY to listOf(
            Triple(1, 3, 600.0), Triple(4, 5, 900.0), Triple(6, 8, 1200.0), Triple(9, 10, 2000.0),
        ),
        Type.DESIGN to listOf(
            Triple(1, 3, 600.0), Triple(4, 5, 900.0), Triple(6, 8, 1200.0), Triple(9, 10, 2000.0), Triple(11, 15, 3000.0),
        ),
    )

    /**
     * Any payment after the due date is charged at least one month, even one day late.
     */
    private const val LATE_MIN_CHARGE_MONTHS = 1
    private const val LATE_MAX_MONTHS = 6
    /**
     * Charged per month on the already reduced payable amount, not on the base fee.
     */
    private const val LATE_PER_MONTH_RATE = 0.05
    private const val RESTORE_FEE = 1000.0
    /**
     * Counted from the fee year that contains the grant date, including that year.
     */
    private const val REDUCTION_YEARS = 10
    /**
     * Used only when it is lower than the factor reached otherwise, so the two discounts never
     * stack.
     */
    private const val OPEN_LICENSE_FACTOR = 0.85

    /**
     * Upper end of the last table row: 20 for invention, 15 for design and 10 for utility.
     */
    fun maxYear(t: Type): Int = STANDARD[t]?.last()?.second ?: 0

    /**
     * Ranges are inclusive and don't overlap, so year 4 of UTILITY matches (4, 5) and gives 900.
     * Years outside the table give null.
     */
    private fun baseFee(type: Type, year: Int): Double? =
        if (year < 1) null
        else STANDARD[type]?.firstOrNull { year in it.first..it.second }?.let { it.third }

    /** 第 n 年届满日 = 申请日 + n 年。 */
    fun termEnd(apply: LocalDate, n: Int): LocalDate = apply.plus(DatePeriod(years = n))

    /** 第 n 年缴费截止日（第 1 年无）。 */
    fun dueDate(apply: LocalDate, n: Int): LocalDate? =
        if (n < 2) null else apply.plus(DatePeriod(years = n - 1))

    /** 滞纳截止（缴费截止日再加 6 个月）。 */
    fun lateDeadline(apply: LocalDate, n: Int): LocalDate? =
        dueDate(apply, n)?.plus(DatePeriod(months = LATE_MAX_MONTHS))

    /**
     * asOf 所在的年度 n，区间为 [申请日+(n-1) 年, 申请日+n 年)；早于申请日返回 0。
     */
    fun yearAt(apply: LocalDate, asOf: LocalDate): Int {
        if (asOf < apply) return 0
        var n = asOf.year - apply.year
        // With application 2020-03-15 and asOf 2023-03-14, n starts at 3. 2023-03-15 is after
        // asOf, so n drops to 2 and year 3 is returned. On 2023-03-15 itself the result is year 4.
        if (asOf < apply.plus(DatePeriod(years = n))) n -= 1
        return n + 1
    }

    /** 两日期之间满月数（按日历月取整）。 */
    private fun fullMonths(from: LocalDate, to: LocalDate): Int {
        var ym = (to.year - from.year) * 12 + (to.monthNumber - from.monthNumber)
        // Due 2024-03-15 and asOf 2024-05-10 give 2 - 1 = 1 full month. Negative results become 0.
        if (to.dayOfMonth < from.dayOfMonth) ym -= 1
        return if (ym < 0) 0 else ym
    }

    /** 返回（费减是否适用, 是否未核实）；授权日缺失时视为适用并标记未核实。 */
    private fun reductionApplies(apply: LocalDate, grant: LocalDate?, n: Int): Pair<Boolean, Boolean> {
        if (grant == null) return true to true   // 未填授权日：按适用处理，但未核实
        // With application 2020-03-15 and grant 2022-06-01, the grant falls in year 3, so years 1
        // to 12 are reduced.
        val lastReducedYear = yearAt(apply, grant) + REDUCTION_YEARS - 1
        return (n <= lastReducedYear) to false
    }

    /**
     * Rounds to cents. kotlin.math.round rounds exact ties to the even neighbour.
     */
    private fun reduce(v: Double): Double = kotlin.math.round(v * 100) / 100

    /** 单笔报价。授权日缺失且有费减时 reductionUnverified=true。 */
    fun quote(
        type: Type, applyDate: LocalDate, year: Int? = null, grantDate: LocalDate? = null,
        reduction: Reduction = Reduction.NONE, openLicense: Boolean = false,
        asOf: LocalDate = todayLocalDate(),
    ): Quote {
        val mx = maxYear(type)
        // An explicit year skips the date lookup, but asOf still decides the phase and late fee.
        val n = year ?: yearAt(applyDate, asOf)
        if (n < 1) return Quote(ok = false, error = "YEAR_INVALID")
        if (n > mx) return Quote(ok = false, error = "OUT_OF_TERM", maxYear = mx)
        val due = dueDate(applyDate, n)
        val base = baseFee(type, n) ?: return Quote(ok = false, error = "FEE_NOT_FOUND")
        val (applies, unverified) = reductionApplies(applyDate, grantDate, n)
        val applied = if (applies) reduction.factor else 1.0
        // NONE (1.0) with a licence drops to 0.85. SINGLE (0.15) keeps 0.15 and the licence flag
        // stays false.
        val openUsed = openLicense && OPEN_LICENSE_FACTOR < applied
        val factor = if (openUsed) OPEN_LICENSE_FACTOR else applied
        val payable = reduce(base * factor)
        val lateDl = due?.plus(DatePeriod(months = LATE_MAX_MONTHS))
        var phase = Phase.REGISTRATION
        var lateMonths = 0
        if (due != null) {
            when {
                asOf < due -> { phase = Phase.BEFORE_DUE; lateMonths = 0 }
                lateDl != null && asOf <= lateDl -> {
                    phase = Phase.IN_LATE
                    // Two months late on a payable of 180 charges 180 × 0.05 × 2 = 18.
                    lateMonths = fullMonths(due, asOf).coerceIn(LATE_MIN_CHARGE_MONTHS, LATE_MAX_MONTHS)
                }
                else -> { phase = Phase.TERMINATED; lateMonths = 0 }
            }
        }
        val lateFee = if (phase == Phase.IN_LATE) reduce(payable * LATE_PER_MONTH_RATE * lateMonths) else 0.0
        // A flat amount, not reduced and added on top of the payable fee.
        val restore = if (phase == Phase.TERMINATED) RESTORE_FEE else 0.0
        val daysToDue = if (due == null) null else daysBetween(asOf, due)
        return Quote(
            ok = true, year = n, maxYear = mx,
            termEnd = termEnd(applyDate, n).toString(),
            dueDate = due?.toString(), lateDeadline = lateDl?.toString(),
            daysToDue = daysToDue, phase = phase, baseFee = base, factor = factor,
            payable = payable, reductionApplied = factor < 1.0,
            openLicenseApplied = openUsed, reductionUnverified = unverified && factor < 1.0,
            lateMonthsCharged = lateMonths, lateFee = lateFee, restoreFee = restore,
            total = reduce(payable + lateFee + restore),
        )
    }

    /** 缴费计划：从第 1 年到 years 年逐年报价。 */
    fun plan(
        type: Type, applyDate: LocalDate, years: Int? = null, grantDate: LocalDate? = null,
        reduction: Reduction = Reduction.NONE, openLicense: Boolean = false,
    ): List<PlanRow> {
        // A missing or too large years becomes maxYear, and 0 or less becomes 1.
        val last = (years ?: maxYear(type)).coerceIn(1, maxYear(type))
        return (1..last).map { n ->
            val q = quote(type, applyDate, n, grantDate, reduction, openLicense)
            PlanRow(n, q.termEnd, q.dueDate, q.baseFee, q.payable)
        }
    }

    data class PlanRow(val year: Int, val termEnd: String, val dueDate: String?, val baseFee: Double?, val payable: Double?)
    /**
     * Error results set only ok, error and, for OUT_OF_TERM, maxYear; every other field keeps its
     * default.
     */
    data class Quote(
        val ok: Boolean,
        val error: String = "",
        val year: Int = 0,
        val maxYear: Int = 0,
        val termEnd: String = "",
        val dueDate: String? = null,
        val lateDeadline: String? = null,
        val daysToDue: Long? = null,
        val phase: Phase = Phase.REGISTRATION,
        val baseFee: Double = 0.0,
        val factor: Double = 1.0,
        val payable: Double = 0.0,
        val reductionApplied: Boolean = false,
        val openLicenseApplied: Boolean = false,
        val reductionUnverified: Boolean = false,
        val lateMonthsCharged: Int = 0,
        val lateFee: Double = 0.0,
        val restoreFee: Double = 0.0,
        val total: Double = 0.0,
    )

    /** 阶段短文案。 */
    fun phaseText(p: Phase): String = when (p) {
        Phase.REGISTRATION -> "随登记手续缴纳（授权当年）"
        Phase.BEFORE_DUE -> "未到缴费截止日"
        Phase.IN_LATE -> "已进入滞纳期（可补缴，含滞纳金）"
        /**
         * The 1000 in this text repeats RESTORE_FEE; change both together.
         */
        Phase.TERMINATED -> "已过滞纳期 → 专利权可能终止（恢复需 1000 元请求费）"
    }
}
