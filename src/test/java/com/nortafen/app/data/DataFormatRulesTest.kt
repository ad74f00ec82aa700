/*
 * Checks the pure formatting and rule objects the screens use: Money, Dates, Due, DemandStatus and
 * PatentFee. Date-dependent cases either compute from todayLocalDate or pass an explicit asOf, so
 * results do not depend on when the test runs. The PatentFee tests trace due dates, late fees,
 * termination and reductions with worked amounts.
 */
package com.nortafen.app.data

import com.nortafen.app.platform.todayLocalDate
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Formatting, status and fee rules the screens show. */
class DataFormatRulesTest {

    /**
     * Parses an ISO date such as 2019-03-10.
     */
    private fun d(s: String) = LocalDate.parse(s)

    @Test
    fun moneyAndDatesFormat() {
        assertEquals("—", Money.yuan(null))
        assertEquals("¥12", Money.yuan(12.0))
        // Whole amounts drop the decimals, as with 12.0 giving ¥12, while others keep two decimals
        // and comma grouping.
        assertEquals("¥1,234,567.50", Money.yuan(1234567.5))
        // The minus sign goes before the currency sign, and amounts round to the fen: -3.456 gives
        // -¥3.46.
        assertEquals("-¥3.46", Money.yuan(-3.456))
        assertEquals("¥0.05", Money.yuan(0.05))
        // Fen that round up to a whole yuan carry over.
        assertEquals("¥1", Money.yuan(0.999))
        // 999.996 rounds to 1000.00, then drops the .00 and gains a separator.
        assertEquals("¥1,000", Money.yuan(999.996))

        assertEquals("2026-03-04", Dates.day("2026-03-04T10:20:30Z"))
        assertEquals("", Dates.day(null))
        // The wall-clock time is kept as written, 10:20, with no conversion from +08:00.
        assertEquals("2026-03-04 10:20", Dates.dayTime("2026-03-04T10:20:30.000+08:00"))
        // Input with only a date is returned with no time part.
        assertEquals("2026-03-04", Dates.dayTime("2026-03-04"))
        // A due date lasts to its end; the day after it is one day overdue.
        val today = todayLocalDate()
        // A date due today still counts as one day left.
        assertEquals(1, Due.daysLeft(today.toString()))
        assertEquals(-1, Due.daysLeft(today.minus(DatePeriod(days = 1)).toString()))
    }

    @Test
    fun demandStatusNormalisesCodesAndNames() {
        // The code is trimmed and matched without regard to case before mapping to its label, and
        // an existing label passes through unchanged.
        assertEquals("已暂停", DemandStatus.normalize(" paused "))
        assertEquals("投标中", DemandStatus.normalize("投标中"))
        // codeOf accepts either a code in any case or a label. Any other text gives null.
        assertEquals("QUOTING", DemandStatus.codeOf("quoting"))
        assertEquals("QUOTING", DemandStatus.codeOf("投标中"))
        assertNull(DemandStatus.codeOf("随便"))
        // A blank status becomes a placeholder, while an unknown code is shown as it is.
        assertEquals("状态待确认", DemandStatus.label("  "))
        assertEquals("WHATEVER", DemandStatus.label("WHATEVER"))
        // BIDDING is step 3 of the flow, and that index picks its flow title. A code outside the
        // flow, such as CLOSED, gives -1.
        assertEquals(3, DemandStatus.flowIndex("BIDDING"))
        assertEquals("定标", DemandStatus.flowTitles[DemandStatus.flowIndex("BIDDING")])
        assertEquals(-1, DemandStatus.flowIndex("CLOSED"))
        assertEquals("未知", DemandStatus.stage("WHATEVER"))
        assertEquals(listOf("NEW", "QUOTING", "BIDDING", "PENDING_PAYMENT", "IN_SERVICE", "COMPLETED"), DemandStatus.publicCodes)
        assertEquals(listOf("NEW", "QUOTING", "BIDDING"), DemandStatus.doingCodes)
        assertFalse(DemandStatus.isPublic("PENDING_REVIEW"))
        assertTrue(DemandStatus.isOpen("new"))
        assertEquals(10, DemandStatus.filterCodes.size)
        val today = todayLocalDate()
        // The time part is ignored, and NEW counts as stale from day 3 but not at day 2. QUOTING
        // is never stale, even after 30 days.
        assertEquals(3, DemandStatus.staleDays("NEW", today.minus(DatePeriod(days = 3)).toString() + "T08:00:00Z"))
        assertNull(DemandStatus.staleDays("NEW", today.minus(DatePeriod(days = 2)).toString()))
        assertNull(DemandStatus.staleDays("QUOTING", today.minus(DatePeriod(days = 30)).toString()))
    }

    @Test
    fun patentFeeQuotesEachPhase() {
        // Before the due date, with the small-entity reduction.
        val q = PatentFee.quote(PatentFee.Type.INVENTION, d("2020-06-15"), year = 4, grantDate = d("2021-01-10"),
            reduction = PatentFee.Reduction.SINGLE, asOf = d("2023-03-01"))
        assertTrue(q.ok)
        assertEquals(PatentFee.Phase.BEFORE_DUE, q.phase)
        // The due date for year 4 of an application dated 2020-06-15 is three anniversaries later.
        // The late deadline is six months after it, and the term ends a year after it.
        assertEquals("2023-06-15", q.dueDate)
        assertEquals("2023-12-15", q.lateDeadline)
        assertEquals("2024-06-15", q.termEnd)
        // From 2023-03-01 to 2023-06-15 the count is 30 + 30 + 31 + 15 = 106 days.
        assertEquals(106L, q.daysToDue)
        assertEquals(1200.0, q.baseFee, 0.0)
        // The SINGLE reduction leaves 15% payable, so the 1200 base becomes 180.
        assertEquals(180.0, q.total, 0.0)
        assertFalse(q.reductionUnverified)

        // Late: whole months since the due date, at least one, 5% each on the payable.
        val util = PatentFee.Type.UTILITY
        val apply = d("2019-03-10")
        fun at(day: String) = PatentFee.quote(util, apply, year = 5, asOf = d(day))
        assertEquals(PatentFee.Phase.IN_LATE, at("2023-03-20").phase)
        // Year 5 falls due on 2023-03-10. Being 10 days late counts as one month, and 5% of the
        // 900 base gives 45.
        assertEquals(45.0, at("2023-03-20").lateFee, 0.0)
        // On 2023-05-20 two whole months have passed, so the total is 900 + 10% = 990.
        assertEquals(990.0, at("2023-05-20").total, 0.0)
        // On 2023-09-10, the last day of the late window, six months give 30% of 900, which is
        // 270.
        assertEquals(270.0, at("2023-09-10").lateFee, 0.0)
        val gone = at("2023-09-11")
        // One day past the late deadline the patent is terminated, yet a total is still quoted.
        assertEquals(PatentFee.Phase.TERMINATED, gone.phase)
        assertEquals(1900.0, gone.total, 0.0)
        // Year 1 is paid at registration, so it has no due date to count toward.
        val first = PatentFee.quote(util, apply, year = 1, asOf = d("2019-05-01"))
        assertEquals(PatentFee.Phase.REGISTRATION, first.phase)
        assertNull(first.daysToDue)

        // Year 11 lies beyond the ten-year utility term.
        assertEquals("OUT_OF_TERM", PatentFee.quote(util, apply, year = 11).error)
        // With no year given, an asOf date before the application date gives YEAR_INVALID.
        assertEquals("YEAR_INVALID", PatentFee.quote(util, apply, asOf = d("2019-01-01")).error)
    }

    @Test
    fun patentFeeReductionsDoNotStackAndLastTenYearsFromGrant() {
        val apply = d("2010-01-01")
        val grant = d("2013-06-01") // year 4 of the patent
        fun q(year: Int, r: PatentFee.Reduction, open: Boolean = false, g: LocalDate? = grant) =
            PatentFee.quote(PatentFee.Type.INVENTION, apply, year, g, r, open, asOf = d("2009-01-01"))
        // The grant falls in year 4, and the reduction covers ten patent years, years 4 through
        // 13. Year 13 pays 15% of 6000, which is 900, and year 14 pays the full 6000.
        assertEquals(900.0, q(13, PatentFee.Reduction.SINGLE).payable, 0.0)
        assertEquals(6000.0, q(14, PatentFee.Reduction.SINGLE).payable, 0.0)
        // MULTI leaves 30% payable, so 6000 becomes 1800.
        assertEquals(1800.0, q(13, PatentFee.Reduction.MULTI).payable, 0.0)
        val open = q(4, PatentFee.Reduction.NONE, open = true)
        // The open licence alone takes 15% off the 1200 base, leaving 1020. It is not applied
        // together with SINGLE.
        assertEquals(1020.0, open.payable, 0.0)
        assertTrue(open.openLicenseApplied)
        assertFalse(q(4, PatentFee.Reduction.SINGLE, open = true).openLicenseApplied)
        // Claiming a reduction without a grant date is flagged as unverified, but no flag is
        // raised when there is no reduction.
        assertTrue(q(4, PatentFee.Reduction.SINGLE, g = null).reductionUnverified)
        assertFalse(q(4, PatentFee.Reduction.NONE, g = null).reductionUnverified)
    }

    @Test
    fun patentFeePlanListsEveryYearOfTheTerm() {
        val plan = PatentFee.plan(PatentFee.Type.UTILITY, d("2019-03-10"))
        // The utility plan has one entry per year from 1 to 10. Year 1 has no due date, and year 2
        // falls due on the first anniversary.
        assertEquals((1..10).toList(), plan.map { it.year })
        assertNull(plan[0].dueDate)
        assertEquals("2020-03-10", plan[1].dueDate)
        // Across the ten years the base fee moves through four tiers.
        assertEquals(listOf(600.0, 900.0, 1200.0, 2000.0), plan.map { it.baseFee }.distinct())
        // Even years = 0 yields one entry.
        assertEquals(1, PatentFee.plan(PatentFee.Type.DESIGN, d("2019-03-10"), years = 0).size)
        val reduced = PatentFee.plan(PatentFee.Type.INVENTION, d("2019-03-10"), years = 3,
            grantDate = d("2020-01-01"), reduction = PatentFee.Reduction.SINGLE)
        // Invention years 1 to 3 each pay 15% of a 900 base, which is 135.
        assertEquals(listOf(135.0, 135.0, 135.0), reduced.map { it.payable })
    }
}
