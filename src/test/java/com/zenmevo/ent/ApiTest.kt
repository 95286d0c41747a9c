package com.zenmevo.ent

import org.robolectric.RuntimeEnvironment
import com.zenmevo.ent.api.Api
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The board calls that have no screen of their own, through Api against the stub server. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    @Before
    fun signIn() = runBlocking {
        Store.context = RuntimeEnvironment.getApplication()
        Net.baseUrl = "http://${TestBoard.address}"
        val name = TestBoard.unique("api")
        Api.register(name, "pw", name)
        Store.envId = Api.createEnv(name, name).id
    }

    @Test
    fun rollbackRestoresAnEarlierVersion() = runBlocking {
        val card = Api.addCard("note", "first", emptyList())
        Api.updateContent(card.id, "second", null)
        val back = Api.rollback(card.id, 1)
        assertEquals("first", back.note)
        assertEquals(3, back.versions.size)
    }

    @Test
    fun deleteRemovesTheCard() = runBlocking {
        val card = Api.addCard("note", "gone", emptyList())
        Api.deleteCard(card.id)
        assertTrue(Api.listCards(null).none { it.id == card.id })
    }

    @Test
    fun commentAndMarkReadShowOnTheCard() = runBlocking {
        val card = Api.addCard("note", "talk", emptyList())
        Api.comment(card.id, "hello")
        Api.markRead(card.id)
        val after = Api.getCard(card.id)
        assertEquals("hello", after.comments.single().text)
        assertEquals(1, after.readInfo!!.readCount)
    }
}
