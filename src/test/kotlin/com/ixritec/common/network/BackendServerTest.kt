package com.ixritec.common.network

import com.ixritec.common.network.Network.cashbackIsNotStarted
import com.ixritec.common.network.models.profile.GiftCodeStatusDto
import com.ixritec.common.network.models.profile.UserResponseDto
import com.ixritec.common.network.models.withdrawal.WithdrawalRequest
import com.ixritec.common.network.models.withdrawal.WithdrawalStateDto
import com.ixritec.common.util.parseErrorBodyAsResponseOrNull
import com.ixritec.common.util.preferences.Preferences
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response

/** The backend stand-in through the app's own Network and Api. */
@RunWith(RobolectricTestRunner::class)
class BackendServerTest {

    private val server = TestBackend.server

    @Before
    fun host() {
        TestBackend.baseUrl
    }

    /** Signs in a fresh user (as AuthorizeActivity does) and returns its account. */
    private fun login(name: String): UserResponseDto = runBlocking {
        val auth = Network.auth("fcm", "token-$name-${java.util.UUID.randomUUID()}")!!
        assertTrue(auth.isSuccessful)
        Preferences.activeSessionId.putString(auth.body()!!.sessionId)
        Network.getProfile(false, null)!!.body()!!
    }

    private fun Response<*>?.errorType() = this!!.errorBody()?.string().parseErrorBodyAsResponseOrNull()?.exception?.type

    private fun balance() = runBlocking { Network.getProfile(false, null)!!.body()!!.user!!.balance!! }

    @Test
    fun sessionIsRequired() = runBlocking {
        val account = login("session")
        assertEquals(0L, account.user!!.balance)
        assertFalse(account.ps.isNullOrEmpty())
        assertEquals(5, account.cashbackConfig!!.count)
        Preferences.activeSessionId.putString("unknown")
        val response = Network.getProfile(false, null)!!
        assertEquals(401, response.code())
        assertEquals("UNAUTHORIZED", response.errorType())
    }

    @Test
    fun bonusCodeOncePerUser() = runBlocking {
        login("codes")
        assertEquals(10000L, Network.useBonusCode("WELCOME")!!.body()!!.balance)
        assertEquals("BONUS_CODE_ALREADY_USED", Network.useBonusCode("WELCOME").errorType())
        assertEquals("BONUS_CODE_NOT_FOUND", Network.useBonusCode("NOPE").errorType())
        assertEquals(10000L, balance())
    }

    @Test
    fun chestFreeThenPaid() = runBlocking {
        login("chest")
        val info = Network.getChestInfo()!!.body()!!
        assertEquals(0L, info.expense)
        assertEquals(0.01, info.jackpotWinRate, 1e-9)
        val free = Network.sendChestAttempt()!!.body()!!
        assertTrue(free.prizeData!!.name in setOf("NO_PRIZE", "SMALL_PRIZE", "MEDIUM_PRIZE", "BIG_PRIZE", "JACKPOT"))
        assertEquals(free.prizeData!!.payment, free.userBalance)
        val price = free.lotteryInfoData!!.expense
        assertTrue(price > 0 && free.lotteryInfoData!!.nextFreeLotteryAttempt > 0)
        server.setBalance(Network.getProfile(false, null)!!.body()!!.user!!.id, price - 1)
        assertEquals("NOT_ENOUGH_MONEY", Network.sendChestAttempt().errorType())
    }

    @Test
    fun cashbackGrowsWithEarnings() = runBlocking {
        val id = login("cashback").user!!.id
        assertTrue(Network.cashbackState()!!.cashbackIsNotStarted())
        assertEquals(0, Network.cashbackStart()!!.body()!!.count)
        assertEquals("CASHBACK_IS_NOT_READY_EXCEPTION", Network.cashbackTake().errorType())
        repeat(5) { server.creditUser(id, 1000) }
        val state = Network.cashbackState()!!.body()!!
        assertEquals(5, state.count)
        assertEquals(5L, state.value)
        assertEquals(5L, Network.cashbackTake()!!.body()!!.valueTotal)
        assertEquals(5500L, balance())
    }

    @Test
    fun withdrawalGiftCode() = runBlocking {
        val id = login("payout").user!!.id
        assertEquals("NOT_ENOUGH_MONEY", Network.createWithdrawal(WithdrawalRequest(1)).errorType())
        server.setBalance(id, 15000)
        val created = Network.createWithdrawal(WithdrawalRequest(1))!!.body()!!
        assertEquals(5000L, created.balance)
        val w = created.data!!.single()
        assertEquals(WithdrawalStateDto.READY, w.state)
        assertEquals(GiftCodeStatusDto.GIVEN, Network.takeWithdrawalCode(w.id!!)!!.body()!!.withdrawal!!.giftCode!!.state)
        val taken = Network.takeWithdrawalCode(w.id!!)!!.body()!!
        assertNotNull(taken.code)
        assertEquals(GiftCodeStatusDto.TAKEN, taken.withdrawal!!.giftCode!!.state)
        assertEquals(GiftCodeStatusDto.ACTIVATED, Network.activateWithdrawalCode(w.id!!)!!.body()!!.withdrawal!!.giftCode!!.state)
        assertEquals("WRONG_WITHDRAWAL_STATE", Network.activateWithdrawalCode(w.id!!).errorType())
        val list = Network.getWithdrawals(success = true)!!.body()!!.data!!
        assertEquals(listOf(w.id), list.map { it.id })
    }

    @Test
    fun eventsArePaged() = runBlocking {
        val id = login("events").user!!.id
        (1..25).forEach { server.creditUser(id, it * 100L) }
        val first = Network.getEvents(null)!!.body()!!
        assertEquals(20, first.data!!.size)
        val second = Network.getEvents(first.next)!!.body()!!
        assertEquals(5, second.data!!.size)
        assertNull(second.next)
        assertTrue(second.data!!.all { it.createTime > 0 && it.count == 1 })
    }

    @Test
    fun signUpStoresGameNameAndPaySystem() = runBlocking {
        login("signup")
        val account = Network.signUp(mapOf("gname" to "Ace", "paysystem" to "2"))!!.body() as UserResponseDto
        assertEquals("Ace", account.user!!.gameName)
        assertEquals(2, account.user!!.paySystemId)
        assertEquals(250.0, account.minimalSum!!, 0.0)
    }

    @Test
    fun promoOfferLinkAndCompletion() = runBlocking {
        val offer = login("promo").offers!!.single()
        assertEquals("https://promo.example/partner-game?click_id=${offer.trackingId}", Network.getDirectLink(offer.url!!))
        assertEquals(2000L, Network.completeTrackedPromo(offer.trackingId)!!.payment)
        assertNull(Network.completeTrackedPromo(offer.trackingId))
        assertTrue(Network.acceptAgreement()!!.isSuccessful)
        assertTrue(Network.getProfile(false, null)!!.body()!!.agreementAccepted)
    }
}
