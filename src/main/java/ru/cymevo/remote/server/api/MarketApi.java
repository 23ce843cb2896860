/*
 * Wraps the shop endpoints: paged lists of organizations, kitchens, product categories, products
 * and currencies, reads of single items, and cart and order writes. The list methods share one
 * pattern. They build a query from sort, start_with, per-page and page, parse the reply array with
 * GenericArrayParser, and replace a failed or null result with an empty list so callers always get
 * a list. All list methods except getCurrencies also empty the list when the server reports a page
 * lower than the one requested. Cart and order calls take the user id and token from
 * GlobalContext.
 */
package ru.cymevo.remote.server.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.cymevo.data.Basket;
import ru.cymevo.data.BasketItem;
import ru.cymevo.network.HttpClient;
import ru.cymevo.network.JsonRequestBody;
import ru.cymevo.network.NameValueRequestBody;
import ru.cymevo.parser.CurrencyParser;
import ru.cymevo.parser.DeliveryOrganizationParser;
import ru.cymevo.parser.GenericArrayParser;
import ru.cymevo.parser.JsonObjectParser;
import ru.cymevo.parser.KitchenParser;
import ru.cymevo.parser.OrderParser;
import ru.cymevo.parser.ProductCategoryParser;
import ru.cymevo.parser.ProductParser;
import ru.cymevo.utils.GlobalContext;

public class MarketApi {

	//============================================================================================
	public static HttpClient.Result getOrganizations(String sort, String startWithField, long startWithValue, int perPage, int page)
	//============================================================================================
	{
		// start_with joins the field name and the value with nothing between them. Page 0 leaves
		// out the page parameter, so no page is requested.
		final HttpClient.Result result = HttpClient.execute(
                new StringBuilder()
                        .append("http://api.service.example/api/v1_01/")
                        .append("shop/organizations")
                        .append("?sort=").append(sort)
                        .append("&start_with=").append(startWithField).append(startWithValue)
                        .append("&per-page=").append(perPage)
                        .append(page == 0 ? "" : "&page=" + page)
                        .append("&expand=kitchen_ids")
                        .toString(),

                20000,
                true,
                new GenericArrayParser(new DeliveryOrganizationParser()));
		
		// After this step parseData is never null, because any failure becomes an empty list.
		if (result.rc != 0 || result.parseData == null) {
			result.parseData = new ArrayList<>();
        }

		// The page number is compared only when the reply parsed one. For example, asking for page
		// 5 when the server answers page 3 returns no items, which ends the paging.
		if (result.rc == 0 && result.currentPage < page && result.currentPageParsed)
		{
			result.parseData = new ArrayList<>();
		}
		
		return result;
	}
	

	//============================================================================================
	public static HttpClient.Result getOrganization(long orgId)
	//============================================================================================
	{
		// Reads one organization with the parser used directly, not wrapped in GenericArrayParser.
		// No empty-list fallback is applied, so rc and parseData come back as returned.
		final HttpClient.Result result = HttpClient.execute(
                "http://api.service.example/api/v1_01/" + "shop/organizations/" + orgId + "?expand=kitchen_ids",
                20000,
                true,
                new DeliveryOrganizationParser());

		return result;
	}

	
	//============================================================================================
	public static HttpClient.Result getKitchens(String sort, String startWithField, long startWithValue, int perPage, int page)
	//============================================================================================
	{
		// Same paging query as getOrganizations, but without an expand parameter.
		final HttpClient.Result result = HttpClient.execute
                        (new StringBuilder()
                                .append("http://api.service.example/api/v1_01/")
                                .append("shop/organizations/kitchens")
                                .append("?sort=").append(sort)
                                .append("&start_with=").append(startWithField).append(startWithValue)
                                .append("&per-page=").append(perPage)
                                .append(page == 0 ? "" : "&page=" + page)
                                .toString(),

                                20000,
								true,
								new GenericArrayParser(new KitchenParser()));
		
		// A failure or null data becomes an empty list, so the return shape stays the same.
		if (result.rc != 0 || result.parseData == null)
		{
			result.parseData = new ArrayList<>();
		}
		
		// A reported page below the requested one means the request went past the end, so the
		// items are dropped.
		if (result.rc == 0 && result.currentPage < page && result.currentPageParsed)
		{
			result.parseData = new ArrayList<>();
		}
		
		return result;
	}

	
	//============================================================================================
	public static HttpClient.Result getProductCategories(String sort, String startWithField, long startWithValue, int perPage, int page)
	//============================================================================================
	{
		// Lists categories across all organizations, expanded with parent and organization ids.
		final HttpClient.Result result = HttpClient.execute(
                new StringBuilder()
                        .append("http://api.service.example/api/v1_01/")
                        .append("shop/products/categories")
                        .append("?sort=").append(sort)
                        .append("&start_with=").append(startWithField).append(startWithValue)
                        .append("&per-page=").append(perPage)
                        .append(page == 0 ? "" : "&page=" + page)
                        .append("&expand=parent_id,delivery_organization_id")
                        .toString(),

                20000,
                true,
                new GenericArrayParser(new ProductCategoryParser()));
		
		if (result.rc != 0 || result.parseData == null)
		{
			result.parseData = new ArrayList<>();
		}
		
		if (result.rc == 0 && result.currentPage < page && result.currentPageParsed)
		{
			result.parseData = new ArrayList<>();
		}
		
		return result;
	}

	
	//============================================================================================
	public static HttpClient.Result getProductCategories(long orgId, String sort, String startWithField, long startWithValue, int perPage, int page)
	//============================================================================================
	{
		// Same as the overload above, but limited to one organization through the path.
		final HttpClient.Result result =
                HttpClient.execute(
                        new StringBuilder()
                        .append("http://api.service.example/api/v1_01/")
                        .append("shop/organizations/").append(orgId)
                        .append("/products/categories?sort=").append(sort)
                        .append("&start_with=").append(startWithField).append(startWithValue)
                        .append("&per-page=").append(perPage)
                        .append(page == 0 ? "" : "&page=" + page)
                        .append("&expand=parent_id,delivery_organization_id")
                        .toString(),

                        20000,
                        true,
                        new GenericArrayParser(new ProductCategoryParser()));
		
		if (result.rc != 0 || result.parseData == null)
		{
			result.parseData = new ArrayList<>();
		}
		
		if (result.rc == 0 && result.currentPage < page && result.currentPageParsed)
		{
			result.parseData = new ArrayList<>();
		}
		
		return result;
	}

	
	//============================================================================================
	public static HttpClient.Result getProducts(long orgId, long categoryId, String sort, String startWithField, long startWithValue, int perPage, int page)
	//============================================================================================
	{
		// Lists products of one category inside one organization. categoryId goes in the path, not
		// in the query.
		final HttpClient.Result result = HttpClient.execute
                        (new StringBuilder()
                                .append("http://api.service.example/api/v1_01/")
                                .append("shop/organizations/").append(orgId)
                                .append("/products/by-category/").append(categoryId)
                                .append("?sort=").append(sort)
                                .append("&start_with=").append(startWithField).append(startWithValue)
                                .append("&per-page=").append(perPage)
                                .append(page == 0 ? "" : "&page=" + page)
                                .toString(),

                                20000,
                                true,
                                new GenericArrayParser(new ProductParser()));
		
		if (result.rc != 0 || result.parseData == null)
		{
			result.parseData = new ArrayList<>();
		}
		
		// Same end-of-pages check with the conditions in a different order; the outcome does not
		// change.
		if (result.rc == 0 && result.currentPageParsed && result.currentPage < page)
		{
			result.parseData = new ArrayList<>();
		}
		
		return result;
	}

	//============================================================================================
	public static HttpClient.Result getProduct(long productId)
	//============================================================================================
	{
		// Reads one product with the parser used directly, and returns failures as they come.
		final HttpClient.Result result = HttpClient.execute(
                "http://api.service.example/api/v1_01/" + "shop/products/" + productId,
                20000,
                true,
                new ProductParser());

		return result;
	}

	//============================================================================================
	public static HttpClient.Result postBasket(Basket basket)
	//============================================================================================
	{
		// Builds {"cart": [{"product_id": …, "count": …}, …]}. A JSONException inside the try
		// leaves postData as filled so far, and the request is still sent.
		JSONObject postData = new JSONObject();

		try {
			JSONArray basketItems = new JSONArray();

			// A null item list sends an empty cart array.
			if (basket.basketItems != null) {
				for (BasketItem basketItem : basket.basketItems) {
					// Lines with a quantity of zero or less are left out of the posted cart.
					if (basketItem.quantity_of_product > 0) {
						JSONObject item = new JSONObject();
						item.put("product_id", basketItem.product_id);
						item.put("count", basketItem.quantity_of_product);
						basketItems.put(item);
					}
				}
			}

			postData.put("cart", basketItems);

		} catch (final JSONException e) {
		}

		// The user id and token are read from GlobalContext at call time, not taken as parameters.
		final HttpClient.Result result = HttpClient.execute(
				"http://api.service.example/api/v1_01/" + "shop/cart",
				20000,
				new JsonRequestBody("POST", postData, GlobalContext.getUserId(), GlobalContext.getUserToken()),
				new JsonObjectParser()
		);

		return result;
	}


	//============================================================================================
	public static HttpClient.Result postOrder(String customerName, String customerPhone, String customerAddress, String customerComment)
	//============================================================================================
	{
		JSONObject postData = new JSONObject();

		try {

			// String.valueOf turns a null field into the text "null" instead of leaving it out.
			postData.put("customer_name", String.valueOf(customerName));
			postData.put("customer_phone", String.valueOf(customerPhone));
			postData.put("customer_address", String.valueOf(customerAddress));
			postData.put("customer_delivery_comment", String.valueOf(customerComment));

		} catch (final JSONException e) {
		}

		// The reply is parsed with OrderParser, while the cart calls use JsonObjectParser.
		final HttpClient.Result result = HttpClient.execute(
                "http://api.service.example/api/v1_01/" + "shop/order",
                20000,
                new JsonRequestBody("POST", postData, GlobalContext.getUserId(), GlobalContext.getUserToken()),
                new OrderParser()
                );

		return result;
	}


	//============================================================================================
	public static HttpClient.Result putBasketProduct(long productId, int count)
	//============================================================================================
	{
		// The product id and count travel in the query string. The PUT body carries no items, only
		// the user id and token.
		final HttpClient.Result result = HttpClient.execute(
                "http://api.service.example/api/v1_01/" + "shop/cart" + "/item?product_id=" + productId + "&count=" + count,
                20000,
                new NameValueRequestBody("PUT", GlobalContext.getUserId(), GlobalContext.getUserToken()),
                new JsonObjectParser()
                );

		return result;
	}


	//============================================================================================
	public static HttpClient.Result deleteBasketProduct(long productId, int count)
	//============================================================================================
	{
		// Same URL and arguments as putBasketProduct; only the method, DELETE, differs.
		final HttpClient.Result result = HttpClient.execute(
                "http://api.service.example/api/v1_01/" + "shop/cart" + "/item?product_id=" + productId + "&count=" + count,
                20000,
                new NameValueRequestBody("DELETE", GlobalContext.getUserId(), GlobalContext.getUserToken()),
                new JsonObjectParser()
                );

		return result;
	}


	//============================================================================================
	public static HttpClient.Result getCurrencies(String sort, String startWithField, long startWithValue, int perPage, int page)
	//============================================================================================
	{
		// values other than ids are sent in seconds
		if ("id".equalsIgnoreCase(sort) == false) {
			// For example, 1500000 becomes 1500 for any sort other than id, compared
			// case-insensitively. Integer division drops the remainder.
			startWithValue = startWithValue / 1000;
		}
		// The language is fixed to ru. A per-page or page value of 0 leaves that parameter out.
		final HttpClient.Result result = HttpClient.execute(
                new StringBuilder()
                        .append("http://api.service.example/api/v1_01/")
                        .append("shop/currencies")
                        .append("?_lang=").append("ru")
                        .append("&sort=").append(sort)
                        .append("&start_with=").append(startWithField).append(startWithValue)
                        .append(perPage == 0 ? "" : "&per-page=" + perPage)
                        .append(page == 0 ? "" : "&page=" + page)
                        .toString(),

                20000,
                true,
                new GenericArrayParser(new CurrencyParser()));

		// No end-of-pages check follows; only a failure or null data is turned into an empty list.
		if (result.rc != 0 || result.parseData == null)
		{
            result.parseData = new ArrayList<>();
		}

		// parseData is never null in the returned result.
		return result;
	}

}
