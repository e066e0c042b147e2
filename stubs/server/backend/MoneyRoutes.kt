package backend

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Money: the broker's funds (register with a code sent, buy units online or by a cash receipt, sell
 * them, the orders and turnover), payments out of the account (fast ones paid at once, normal ones
 * waiting until their day, cancellable), receipts of deposits, online deposits (the bank's page is
 * /bank/{id}), and the customer's bank accounts (added with a captcha and an inquiry of the sheba).
 */
object MoneyRoutes {
    private const val V1 = "api/v1"

    class Fund(val id: String, val name: String, val issuingNav: Long, val revokeNav: Long, val minimum: Long) {
        var registered = false
        var otp: String? = null
        var units = 0L
        /** The fund's orders, as the app's FundOrder (issuing and revoke). */
        val issuing = CopyOnWriteArrayList<Map<String, Any?>>()
        val revoking = CopyOnWriteArrayList<Map<String, Any?>>()
        /** The customer's account at the fund, as the app's AccountTransaction. */
        val turnover = CopyOnWriteArrayList<Map<String, Any?>>()
        fun book(s: State, credit: Long, debit: Long, comment: String) {
            val balance = (turnover.lastOrNull()?.get("balance") as Double? ?: 0.0) + credit - debit
            turnover.add(mapOf("balance" to balance, "branchName" to "شعبه مرکزی", "comments" to comment, "creditAmount" to credit.toDouble(),
                "debitAmount" to debit.toDouble(), "transactionDate" to persian(s.now())))
        }
    }

    class BankAccount(val id: Int, val title: String, val accountNumber: String, val sheba: String, val bankCode: Int, val bankTitle: String,
                      val typeCode: Int, val branchCode: String, val branchTitle: String) {
        var active = true
    }

    class MoneyState {
        val funds = listOf(Fund("1", "صندوق سرمایه‌گذاری با درآمد ثابت آسا", 11_250, 11_180, 1_000_000),
            Fund("2", "صندوق سرمایه‌گذاری سهامی آسا", 24_600, 24_350, 5_000_000))
        val accounts = CopyOnWriteArrayList(listOf(BankAccount(1, "حساب جاری", "1234567890", "IR120120000000001234567890", 12, "بانک ملت", 1, "1001", "شعبه مرکزی")))
        /** Payment requests, as the app's PaymentRequestDto. */
        val payments = CopyOnWriteArrayList<MutableMap<String, Any?>>()
        /** Receipts of deposits, as the app's Receipt. */
        val receipts = CopyOnWriteArrayList<MutableMap<String, Any?>>()
        /** Online deposits and fund purchases waiting on the bank's page: id to what paying does. */
        val bank = ConcurrentHashMap<String, () -> Unit>()
        val online = CopyOnWriteArrayList<MutableMap<String, Any?>>()
        var captcha: Pair<String, String>? = null
    }

    /** Banks (code, name) and cities (province code, city, province). */
    private val BANKS = listOf(12 to "بانک ملت", 17 to "بانک ملی", 18 to "بانک تجارت", 19 to "بانک صادرات", 15 to "بانک سپه", 57 to "بانک پاسارگاد")
    private val CITIES = listOf(Triple(23, "تهران", "تهران"), Triple(23, "شمیرانات", "تهران"), Triple(10, "اصفهان", "اصفهان"),
        Triple(10, "کاشان", "اصفهان"), Triple(7, "شیراز", "فارس"), Triple(9, "مشهد", "خراسان رضوی"), Triple(3, "تبریز", "آذربایجان شرقی"))

    private val states = ConcurrentHashMap<BackEnd, MoneyState>()
    fun state(b: BackEnd): MoneyState = states.getOrPut(b) { MoneyState() }
    fun accounts(b: BackEnd): List<BankAccount> = state(b).accounts

    /** Cash promised to payment requests not yet paid. */
    private fun promised(m: MoneyState) = m.payments.filter { it["stateCode"] == 1 }.sumOf { it["amount"] as Long }

    fun register(b: BackEnd) {
        val s = b.state
        val m = state(b)
        fun envelope(data: Any?, success: Boolean = true, message: String = "") =
            b.ok(mapOf("data" to data, "isSuccess" to success, "message" to message, "errorCode" to if (success) 0 else 1))
        fun fund(call: Call) = m.funds.firstOrNull { it.id == (call.params["id"] ?: call.query["fundTypeId"]) }
        fun payable() = s.cash - OrderRoutes.blocked(s) - promised(m)

        // Funds.
        b.signedIn("GET", "$V1/funds") {
            envelope(m.funds.map { f -> mapOf("id" to f.id, "name" to f.name, "fileId" to f.id, "createNavDate" to s.now(), "issuingNav" to f.issuingNav,
                "revokeNav" to f.revokeNav, "letterOfStatuteUrl" to "${b.url}/static/funds/${f.id}/statute.pdf", "letterOfConfessionUrl" to
                    "${b.url}/static/funds/${f.id}/confession.pdf", "fundWebsite" to "${b.url}/static/funds/${f.id}/", "underwritingDate" to null,
                "state" to 1, "fundUnit" to f.units, "assetValue" to f.units * f.revokeNav) })
        }
        b.signedIn("GET", "$V1/funds/{id}") { call ->
            val f = fund(call) ?: return@signedIn envelope(null, false, "صندوق یافت نشد.")
            envelope(mapOf("id" to f.id, "name" to f.name, "issuingNav" to f.issuingNav, "revokeNav" to f.revokeNav, "fundUnit" to f.units,
                "letterOfStatuteUrl" to "${b.url}/static/funds/${f.id}/statute.pdf", "letterOfConfessionUrl" to "${b.url}/static/funds/${f.id}/confession.pdf",
                "minimumAmountRequired" to f.minimum))
        }
        b.signedIn("GET", "$V1/funds/{id}/is-user-registered") { call -> envelope(fund(call)?.registered == true) }
        b.signedIn("POST", "$V1/funds/{id}/send-otp") { call ->
            val f = fund(call) ?: return@signedIn envelope(null, false, "صندوق یافت نشد.")
            f.otp = s.newCode(5).also { s.sentCodes.add(it) }
            envelope(null, message = "کد تایید فرستاده شد.")
        }
        b.signedIn("POST", "$V1/funds/register") { call ->
            val q = call.json()
            val f = m.funds.firstOrNull { it.id == q.get("fundTypeId")?.asString } ?: return@signedIn envelope(null, false, "صندوق یافت نشد.")
            if (f.otp == null || f.otp != q.get("verificationCode")?.asString) return@signedIn envelope(null, false, "کد تایید درست نیست.")
            f.otp = null; f.registered = true
            envelope(null, message = "ثبت‌نام در صندوق انجام شد.")
        }
        b.signedIn("GET", "$V1/funds/{id}/bankAccounts") { call ->
            val f = fund(call) ?: return@signedIn envelope(null, false, "صندوق یافت نشد.")
            envelope(listOf(mapOf("bankAccountId" to 100L + f.id.toLong(), "bankAccountNumber" to "0100${f.id}0000123", "description" to "حساب ${f.name} نزد بانک ملت")))
        }
        fun issue(f: Fund, amount: Long, method: Int, receipt: String?) {
            val units = amount / f.issuingNav
            f.units += units
            f.book(s, amount, 0, "صدور $units واحد")
            f.book(s, 0, units * f.issuingNav, "بهای واحدهای صادرشده")
            f.issuing.add(mapOf("asaOrderId" to s.nextNumber(), "paymentMethod" to method, "amount" to amount, "unitPrice" to f.issuingNav,
                "fundUnit" to units, "recieptNumber" to receipt, "licenseNumber" to s.nextNumber(), "creationDate" to s.now(),
                "licenseDate" to persian(s.now()), "orderStatus" to "صادر شده"))
        }
        b.signedIn("POST", "$V1/funds/{id}/onlinePayment") { call ->
            val f = fund(call) ?: return@signedIn envelope(null, false, "صندوق یافت نشد.")
            val amount = call.json().get("amount")?.asLong ?: 0L
            if (!f.registered) return@signedIn envelope(null, false, "ابتدا در صندوق ثبت‌نام کنید.")
            if (amount < f.minimum) return@signedIn envelope(null, false, "کمترین مبلغ ${f.minimum} ریال است.")
            val id = s.newId()
            m.bank[id] = { issue(f, amount, 2, null) }
            envelope("${b.url}/bank/$id")
        }
        b.signedIn("POST", "$V1/funds/cashPayment") { call ->
            val p = call.parts()
            val f = m.funds.firstOrNull { it.id == p["fundTypeId"] } ?: return@signedIn envelope(null, false, "صندوق یافت نشد.")
            val amount = p["amount"]?.toLongOrNull() ?: 0L
            if (!f.registered) return@signedIn envelope(null, false, "ابتدا در صندوق ثبت‌نام کنید.")
            if (amount < f.minimum || p["receiptNumber"].isNullOrBlank()) return@signedIn envelope(null, false, "مبلغ یا شماره فیش درست نیست.")
            issue(f, amount, 1, p["receiptNumber"])
            envelope(null, message = "فیش ثبت شد و واحدها صادر شد.")
        }
        b.signedIn("POST", "$V1/funds/{id}/revoke") { call ->
            val f = fund(call) ?: return@signedIn envelope(null, false, "صندوق یافت نشد.")
            val units = call.json().get("quantity")?.asLong ?: 0L
            if (units <= 0 || units > f.units) return@signedIn envelope(null, false, "تعداد واحدها بیش از دارایی شما است.")
            f.units -= units
            f.book(s, units * f.revokeNav, 0, "ابطال $units واحد")
            s.move(units * f.revokeNav, 3, "ابطال واحد صندوق", "ابطال $units واحد ${f.name}")
            f.revoking.add(mapOf("asaOrderId" to s.nextNumber(), "paymentMethod" to 0, "amount" to units * f.revokeNav, "unitPrice" to f.revokeNav,
                "fundUnit" to units, "recieptNumber" to null, "licenseNumber" to s.nextNumber(), "creationDate" to s.now(), "licenseDate" to persian(s.now()),
                "orderStatus" to "ابطال شده"))
            envelope(null, message = "درخواست ابطال ثبت شد.")
        }
        b.signedIn("GET", "$V1/funds/issuingOrderList") { call -> envelope(fund(call)?.issuing?.reversed().orEmpty()) }
        b.signedIn("GET", "$V1/funds/revokeOrderList") { call -> envelope(fund(call)?.revoking?.reversed().orEmpty()) }
        b.signedIn("GET", "$V1/funds/turnOversPerCustomer") { call -> envelope(fund(call)?.turnover.orEmpty()) }
        /** The bank's page: paying there does what the payment was for, as the bank's callback would. */
        b.route("GET", "bank/{id}") { call ->
            val pay = m.bank.remove(call.params["id"]) ?: return@route Reply(404, "{\"message\":\"پرداخت یافت نشد.\"}")
            pay()
            Reply.text("paid")
        }

        // Payments out of the account.
        fun payment(amount: Long, account: BankAccount, type: Int, title: String, date: String, paid: Boolean) = mutableMapOf<String, Any?>(
            "id" to s.nextNumber().toString(), "amount" to amount, "requestDate" to date, "number" to s.nextNumber().toString(),
            "creationDate" to s.now(), "bankTitle" to account.bankTitle, "bankAccountNumber" to account.accountNumber,
            "brokerBranchTitle" to "شعبه مرکزی", "paymentRequestType" to type, "paymentRequestTypeTitle" to title,
            "stateTitle" to if (paid) "پرداخت شده" else "در انتظار پرداخت", "stateCode" to if (paid) 2 else 1, "isRemovable" to !paid)
        b.signedIn("GET", "$V1/fastPay/getConstraints") {
            b.ok(mapOf("result" to mapOf("minWithdrawalAmount" to 100_000L, "maxWithdrawalAmount" to 1_000_000_000L, "startTime" to "00:00",
                "endTime" to "23:59", "todayDate" to s.now().substring(0, 10), "payableBalance" to payable(),
                "payableAssignedBanks" to m.accounts.filter { it.active }.map { mapOf("bankTitle" to it.bankTitle, "isAssigned" to true) },
                "customerBankAccounts" to m.accounts.filter { it.active }.map { mapOf("accountTitle" to "${it.bankTitle} - ${it.title}", "accountNumber" to it.sheba) })))
        }
        b.signedIn("POST", "$V1/fastPay/addPaymentRequest") { call ->
            val q = call.json()
            val amount = q.get("amount")?.asLong ?: 0L
            val account = m.accounts.firstOrNull { it.active && it.sheba == q.get("sheba")?.asString }
            val error = when {
                account == null -> "حساب بانکی یافت نشد."
                amount < 100_000 || amount > 1_000_000_000 -> "مبلغ خارج از محدوده مجاز است."
                amount > payable() -> "مانده قابل پرداخت کافی نیست."
                else -> null
            }
            if (error == null) {
                s.move(-amount, 4, "پرداخت سریع", "واریز به ${account!!.sheba}")
                m.payments.add(payment(amount, account, 2, "پرداخت سریع", s.now(), true))
                MessageRoutes.tell(b, "پرداخت سریع", "$amount ریال به حساب ${account.sheba} واریز شد.")
            }
            b.ok(mapOf("result" to mapOf("result" to (error == null), "isSuccess" to (error == null),
                "errorMessages" to listOfNotNull(error).map { mapOf("message" to it) }, "exceptionMessage" to null)))
        }
        b.signedIn("GET", "$V1/fastPay/getPaymentRequests") { b.ok(mapOf("result" to mapOf("paymentRequests" to m.payments.reversed()))) }
        // The broker API (API key, snake_case): normal payments, the balance by settlement day, receipts, online deposits.
        b.route("POST", "$V1/request/savePayment") { call ->
            val q = call.json()
            val amount = q.get("amount")?.asString?.toLongOrNull() ?: 0L
            // The account is named by its id or, from the account picker, by its number.
            val account = m.accounts.firstOrNull { it.active && q.get("bank_account_id")?.asString in listOf(it.id.toString(), it.accountNumber) }
            if (account == null || amount <= 0 || amount > payable()) return@route Reply.json(b, mapOf("message" to
                if (account == null) "حساب بانکی یافت نشد." else "مانده قابل پرداخت کافی نیست."), 400)
            m.payments.add(payment(amount, account, 1, "پرداخت عادی", q.get("request_date")?.asString ?: s.now(), false))
            b.ok(b.snake(mapOf("success" to true)))
        }
        b.route("DELETE", "$V1/request/cancelPayment") { call ->
            b.ok(b.snake(mapOf("success" to m.payments.removeIf { it["id"] == call.query["id"] && it["isRemovable"] == true })))
        }
        b.route("GET", "$V1/request/paymentAvailableBalance") {
            b.ok(b.snake((0..2).map { day -> mapOf("disabled" to false, "type" to day, "date" to s.now().substring(0, 10), "amount" to payable()) }))
        }
        b.route("GET", "$V1/request/receiptTypes") {
            b.ok(b.snake(mapOf("receiptRequestTypes" to listOf(mapOf("id" to 1, "title" to "واریز نقدی", "englishTitle" to "Cash"),
                mapOf("id" to 2, "title" to "حواله پایا", "englishTitle" to "Paya"), mapOf("id" to 3, "title" to "حواله ساتنا", "englishTitle" to "Satna")),
                "isSuccess" to true)))
        }
        b.route("POST", "$V1/request/saveReceipt/v2") { call ->
            val p = call.parts()
            val amount = p["amount"]?.toLongOrNull() ?: 0L
            // The broker's account paid into, as the broker's accounts list names it.
            val account = m.funds.firstOrNull { "${100 + it.id.toInt()}" == p["bankAccountId"] }
            if (account == null || amount <= 0 || p["declerationNumber"].isNullOrBlank()) return@route Reply.json(b, mapOf("message" to "مبلغ یا شماره فیش درست نیست."), 400)
            val id = s.nextNumber().toString()
            m.receipts.add(mutableMapOf("id" to id, "amount" to amount, "date" to s.now(), "number" to id, "receiptDate" to (p["receiptDate"] ?: s.now()),
                "bankAccountTitle" to "حساب ${account.name}", "declerationNumber" to p["declerationNumber"],
                "receiptRequestTypeTitle" to when (p["typeId"]) { "2" -> "حواله پایا"; "3" -> "حواله ساتنا"; else -> "واریز نقدی" },
                "sourceAccountNumber" to p["sourceAccountNumber"].orEmpty(), "reasonId" to 0))
            b.ok(b.snake(mapOf("success" to true)))
        }
        b.route("GET", "$V1/request/receiptList") { call -> b.ok(b.snake(b.page(call, m.receipts.reversed()))) }
        b.route("DELETE", "$V1/request/cancelReceipt") { call -> b.ok(b.snake(mapOf("success" to m.receipts.removeIf { it["id"] == call.query["id"] }))) }
        b.route("GET", "$V1/request/payWayPayments") { b.ok(b.snake(m.online.reversed())) }
        b.route("POST", "$V1/request/addPayWayPayment") { call ->
            val price = call.query["price"]?.toLongOrNull() ?: 0L
            if (price < 10_000) return@route Reply.json(b, mapOf("message" to "مبلغ درست نیست."), 400)
            val item = mutableMapOf<String, Any?>("entryDate" to s.now(), "price" to price, "status" to "در انتظار پرداخت", "traceNo" to null)
            m.online.add(item)
            val id = s.newId()
            m.bank[id] = { s.move(price, 5, "واریز اینترنتی", "واریز اینترنتی"); item["status"] = "موفق"; item["traceNo"] = s.newCode(12) }
            b.ok(b.snake(mapOf("redirectUrl" to "${b.url}/bank/$id")))
        }

        // Bank accounts: the banks and cities to pick from, the customer's accounts.
        b.signedIn("GET", "$V1/bankAccount/banks") { call ->
            val q = call.query["query"].orEmpty().trim()
            b.ok(BANKS.filter { q.isEmpty() || it.second.contains(q) }.map { (code, name) -> mapOf("code" to code, "name" to name, "officialCode" to "0$code") })
        }
        b.signedIn("GET", "$V1/bankAccount/cities") { call ->
            val q = call.query["query"].orEmpty().trim()
            b.ok(CITIES.filter { q.isEmpty() || it.second.contains(q) || it.third.contains(q) }.mapIndexed { k, (province, title, provinceTitle) ->
                mapOf("code" to province * 100 + k, "provinceCode" to province, "provinceTitle" to provinceTitle, "title" to title) })
        }
        fun wrapped(result: Any?, success: Boolean = true, error: String = "") = b.ok(mapOf("result" to result, "isSuccess" to success, "errorMessage" to error))
        fun account(a: BankAccount) = mapOf("title" to a.title, "accountNumber" to a.accountNumber, "bankBranchCode" to a.branchCode,
            "bankBranchTitle" to a.branchTitle, "statusTitle" to if (a.active) "فعال" else "غیرفعال", "sheba" to a.sheba,
            "bankAccountTypeTitle" to if (a.typeCode == 1) "جاری" else "سپرده", "bankTitle" to a.bankTitle, "bankOfficialCode" to "${a.bankCode}",
            "bankAccountCode" to a.id.toLong(), "bankAccountTypeCode" to a.typeCode, "status" to if (a.active) 1 else 0, "bankCode" to a.bankCode,
            "isDefault" to (a === m.accounts.first()), "isValid" to true, "isActive" to a.active, "isSpecial" to false)
        b.signedIn("GET", "$V1/bankAccount/needCaptcha") { wrapped(true) }
        // A captcha of its own, checked once when the account is added.
        b.signedIn("GET", "$V1/bankAccount/captcha") {
            val code = s.newCode(5)
            val id = s.newId().also { m.captcha = it to code }
            wrapped(mapOf("captchaId" to id, "image" to StartRoutes.captchaImage(code), "deviceId" to s.newId()))
        }
        b.signedIn("POST", "$V1/bankAccount/addOnlineWithInquiry") { call ->
            val q = call.json()
            val expected = m.captcha.also { m.captcha = null }
            if (expected == null || expected.first != q.get("captchaId")?.asString || expected.second != q.get("captcha")?.asString)
                return@signedIn wrapped(null, false, "کد امنیتی اشتباه است")
            val sheba = q.get("sheba")?.asString.orEmpty().uppercase().let { if (it.startsWith("IR")) it else "IR$it" }
            // The sheba is checked only for its form here (IR and 24 digits) and, below, for not
            // being registered already. No bank is asked about it, and the bank's title comes from
            // the local BANKS list, or "بانک" plus the code where the code is not in it.
            if (!Regex("^IR\\d{24}$").matches(sheba)) return@signedIn wrapped(null, false, "شماره شبا درست نیست.")
            if (m.accounts.any { it.sheba == sheba }) return@signedIn wrapped(null, false, "این حساب پیش‌تر ثبت شده است.")
            val bankCode = q.get("bankCode")?.asInt ?: 0
            m.accounts.add(BankAccount(m.accounts.size + 1, "حساب ${q.get("accountNumber")?.asString.orEmpty()}", q.get("accountNumber")?.asString.orEmpty(),
                sheba, bankCode, BANKS.firstOrNull { it.first == bankCode }?.second ?: "بانک $bankCode", q.get("bankAccountTypeCode")?.asInt ?: 1, q.get("bankBranchCode")?.takeIf { !it.isJsonNull }?.asString.orEmpty(),
                q.get("bankBranchTitle")?.takeIf { !it.isJsonNull }?.asString.orEmpty()))
            wrapped(mapOf("isNeedProcess" to false, "message" to "حساب بانکی با استعلام شبا ثبت شد."))
        }
        b.signedIn("POST", "$V1/bankAccount/reprocess") { wrapped(mapOf("isNeedProcess" to false, "message" to "درخواستی در انتظار نیست.")) }
        b.signedIn("GET", "$V1/bankAccount/customer") { wrapped(m.accounts.map { account(it) }) }
        b.signedIn("GET", "$V1/bankAccount/unassigned") { wrapped(listOf<Any>()) }
        b.signedIn("GET", "$V1/bankAccount/types") {
            b.ok(mapOf("result" to listOf(mapOf("bankAccountTypeCode" to 1, "title" to "جاری"), mapOf("bankAccountTypeCode" to 2, "title" to "سپرده"))))
        }
        b.signedIn("GET", "$V1/bankAccount/blockedPayments") {
            b.ok(m.payments.filter { it["stateCode"] == 1 }.map { mapOf("id" to (it["id"] as String).toLong(), "amount" to it["amount"], "entryDate" to it["creationDate"]) })
        }
        b.signedIn("GET", "$V1/bankAccount/brokerAccounts") { call ->
            val q = call.query["query"].orEmpty()
            b.ok(m.funds.map { mapOf("bankAccountId" to 100 + it.id.toInt(), "accountNumber" to "0100${it.id}0000123", "bankAccountTitle" to "حساب ${it.name}", "sheba" to null) }
                .filter { q.isEmpty() || (it["bankAccountTitle"] as String).contains(q) || (it["accountNumber"] as String).contains(q) })
        }
        b.signedIn("GET", "$V1/bankAccount/customerAccounts") {
            b.ok(m.accounts.filter { it.active }.map { mapOf("accountTitle" to "${it.bankTitle} - ${it.title}", "accountNumber" to it.accountNumber) })
        }
    }
}
