/*
 * Robolectric tests of the streaming JSON parsers: the static equals helper, news parsed as one
 * object and as an array, and the delivery-organization, error and picture parsers. Input is
 * passed either as a UTF-8 byte stream from json() or as a String, depending on which parse
 * overload the parser offers. The result of parse is cast to the concrete type.
 */
package ru.cymevo.parser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import ru.cymevo.data.DeliveryOrganization;
import ru.cymevo.data.News;
import ru.cymevo.data.Picture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JsonStreamParserTest {

    /**
     * Encodes as UTF-8 so that Cyrillic test text survives the trip through bytes to the parser.
     */
    private static ByteArrayInputStream json(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void equalsComparesTheGivenLength() {
        // Strings that match over the given length are equal. A length longer than the first
        // string fails rather than matching a prefix, and the comparison is case-sensitive.
        assertTrue(JsonStreamParser.equals("title", "title", 5));
        assertFalse(JsonStreamParser.equals("title", "titles", 6));
        assertFalse(JsonStreamParser.equals("title", "tItle", 5));
    }

    @Test
    public void readsOneNewsObject() {
        // The date given in seconds comes out multiplied by 1000, as milliseconds. "pictures" sent
        // as a JSON string keeps its raw text "[]". The null pic and the unknown nested object are
        // skipped without ending the parse early, as the tags after them are still read.
        News news = (News) new OneNewsParser().parse(json("{\"id\":5,\"title\":\"Ярмарка\",\"body\":\"На площади\","
                + "\"date\":1700000000,\"pic\":null,\"pictures\":\"[]\",\"promoted\":1,\"tags\":[2,9],\"unknown\":{\"a\":1}}"));
        assertEquals(5, news.id);
        assertEquals("Ярмарка", news.title);
        assertEquals("На площади", news.body);
        assertEquals(1700000000000L, news.date);
        assertEquals("[]", news.pictures);
        assertEquals(1, news.promoted);
        assertArrayEquals(new long[]{2, 9}, news.tagsIds);
    }

    @Test
    public void listDropsTheBadItemAndKeepsTheRest() {
        // Of the four items, the one with id 0 and the one with is_deleted 1 are dropped, leaving
        // ids 1 and 4 in input order.
        @SuppressWarnings("unchecked")
        ArrayList<News> list = (ArrayList<News>) new GenericArrayParser<News>(new NewsBaseParser()).parse(json(
                "[{\"id\":1,\"title\":\"a\"},{\"id\":0,\"title\":\"no id\"},{\"id\":3,\"is_deleted\":1},{\"id\":4,\"title\":\"d\"}]"));
        assertEquals(2, list.size());
        assertEquals(1, list.get(0).id);
        assertEquals(4, list.get(1).id);
    }

    @Test
    public void aPhoneWithAnotherKeyKeepsTheDeliveryShop() {
        // The phone object carries a key, "type", besides phone and description, and the shop's
        // title comes after the phones array; both the title and the phone's description must
        // still come through.
        DeliveryOrganization shop = (DeliveryOrganization) new DeliveryOrganizationParser().parse(
                "{\"id\":3,\"phones\":[{\"phone\":\"+7 900\",\"type\":1,\"description\":\"Доставка\"}],\"title\":\"Пицца\"}");
        assertEquals("Пицца", shop.title);
        assertEquals("Доставка", shop.phones.get(0).description);
    }

    @Test
    public void anErrorWithANumberMessageStillGivesItsType() {
        // message is a number rather than a string, yet the type that follows it is still read.
        ErrorParser.Result error = (ErrorParser.Result) new ErrorParser().parse(
                "{\"status\":400,\"message\":42,\"type\":\"validation\"}");
        assertEquals("validation", error.type);
    }

    @Test
    public void aPictureWithoutUrlIsNotTheFirstPicture() {
        // The first entry has a null url at position 0, so getFirstPictureItem must pass over it
        // and return the url of the next entry.
        ArrayList<Picture> pictures = PicturesParser.parse(
                "[{\"url\":null,\"position\":0},{\"url\":\"http://x/1.jpg\",\"position\":1}]", null, null);
        assertEquals("http://x/1.jpg", PicturesParser.getFirstPictureItem(RuntimeEnvironment.getApplication(), pictures));
    }
}
