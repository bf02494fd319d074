package stubs.backend

import stubs.backend.BackendServer.DAY_MS
import stubs.backend.BackendServer.bool
import stubs.backend.BackendServer.now
import stubs.backend.BackendServer.num
import stubs.backend.BackendServer.str

/**
 * Test code only: the backend stand-in keeps every purchase unpaid; a test marks an invoice paid here, as the payment
 * provider would: the buyer's subscription runs the plan's days longer, and the inviter gets the premium share.
 */
fun BackendServer.markInvoicePaid(invoiceId: String): Unit = synchronized(this) {
    val inv = invoices[invoiceId] ?: throw IllegalArgumentException("Unknown invoice $invoiceId")
    if (inv.status == "paid") return
    val now = now()
    inv.status = "paid"
    inv.paidAt = now
    val a = accounts[inv.accountId]!!
    a.paidUntil = maxOf(now, a.paidUntil) + num(inv.plan["durationDays"], 0) * DAY_MS
    a.planKey = str(inv.plan, "planKey")
    a.planName = str(inv.plan, "title")
    val s = moneySettings()
    if (a.invitedBy != null && bool(s, "enabled") && bool(s, "premiumEnabled")) {
        val share = num(inv.plan["amountRub"], 0) * 100 * num(s["premiumBps"], 0) / 10_000
        if (share > 0) accounts[a.invitedBy]!!.money.add(moneyEntry("premium", share, a.id, "invited user paid " + inv.id))
    }
}
