/*
 * Lists the products of a basket with a price, a thumbnail, and minus and plus buttons that change
 * each item's quantity in place. setData drops items whose quantity is not positive and writes the
 * filtered list back to the basket when anything was dropped, so the adapter and the basket hold
 * the same list object. Row clicks and quantity clicks go through the adapter's own onClick, which
 * changes the BasketItem, refreshes the list and then informs the IOnClickListener. The item
 * behind each row is found through the tags of the minus and plus buttons, which getView rewrites
 * on every bind.
 */
package ru.cymevo.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.List;

import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.data.Basket;
import ru.cymevo.data.BasketItem;
import ru.cymevo.data.Product;
import ru.cymevo.utils.TextFormatter;

public class BasketProductPageAdapter extends BaseAdapter implements View.OnClickListener {
	
	/**
	 * Callbacks receive the clicked view, the current basket and the item. Minus and plus are
	 * reported after the quantity has already changed.
	 */
	public static interface IOnClickListener {
	
		public void onItemClick(final View view, final Basket basket, final BasketItem item);
		public void onMinusClick(final View view, final Basket basket, final BasketItem item);
		public void onPlusClick(final View view, final Basket basket, final BasketItem item);
	}

	private static final class ViewHolder {
		public final TextView title, price, counter;
		public final ImageView image;
		public final View orderMinus, orderPlus;
		
		public ViewHolder(final TextView title, final ImageView imageView, final TextView price,
				final View orderMinus, final TextView counter, final View orderPlus) {
			super();
			this.title = title;
			this.image = imageView;
			this.price = price;
			this.orderMinus = orderMinus;
			this.counter = counter;
			this.orderPlus = orderPlus;
		}
	}
	
	private final IOnClickListener onClickListener;	
	private final LayoutInflater inflater;
	private ImageSize imageTargetSize;
	private DisplayImageOptions displayImageOptions;
	private ImageLoader imageLoader;
	private Basket basket;
	private List<BasketItem> items;
	
	public BasketProductPageAdapter(final LayoutInflater inflater, final Basket basket, final IOnClickListener onClickListener) {
		super();
		
		this.inflater = inflater;
		this.basket = basket;
		// setData also assigns the basket field. Passing false skips notifyDataSetChanged, since
		// nothing observes the adapter yet.
		setData(basket, false);
		
		final Context context = inflater.getContext();
		final Resources resources = context.getResources();
		
		this.onClickListener = onClickListener;
		
		// imageTargetSize must be assigned before buildIconImageDisplayOptions runs, because that
		// method reads it to size the stub drawable.
		final int imageSize = resources.getDimensionPixelOffset(R.dimen.menu_product_min_image_size);
		imageTargetSize = new ImageSize(imageSize, imageSize);
		displayImageOptions = buildIconImageDisplayOptions();
		imageLoader = ((_Application) context.getApplicationContext()).getImageLoader();
	}
	
	private DisplayImageOptions buildIconImageDisplayOptions() {
		final _Application application = (_Application) inflater.getContext().getApplicationContext();
		final DisplayImageOptions.Builder builder = application.generateDefaultImageOptionsBuilder();
		// The same plain color stub is shown while loading, for an empty URI and on failure.
		final ColorDrawable stubDrawable = new ColorDrawable(application.getResources().getColor(R.color.image_stub));
		stubDrawable.setBounds(0, 0, imageTargetSize.getWidth(), imageTargetSize.getHeight());
		builder.showImageOnLoading(stubDrawable);
		builder.showImageForEmptyUri(stubDrawable);
		builder.showImageOnFail(stubDrawable);
		return builder.build();
	}
	
	public void setData(final Basket basket, final boolean notify) {
		this.basket = basket;
		
		final ArrayList<BasketItem> originalItems = basket.basketItems;
		ArrayList<BasketItem> resultItems;
		// A basket without an item list gets an empty one attached, so later reads of
		// basket.basketItems find a list.
		if (originalItems == null) {
			resultItems = new ArrayList<BasketItem>();
			basket.basketItems = resultItems;
		} else {
			resultItems = new ArrayList<BasketItem>(originalItems.size());
			for (final BasketItem item : originalItems) {
				if (item.quantity_of_product > 0) {
					resultItems.add(item);
				}
			}
			// With items of quantity 3, 0 and 1, the result holds two items and replaces the
			// basket's list. When nothing is dropped, the basket keeps its original list.
			if (resultItems.size() != originalItems.size()) {
				basket.basketItems = resultItems;
			}
		}
		
		items = resultItems;
		
		if (notify) {
			notifyDataSetChanged();
		}
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final BasketItem basketItem = items.get(position);
		final Product product = basketItem.getProduct();
		
		final ViewHolder holder;
		View result;
		
        if (convertView == null) {
			result = inflater.inflate(R.layout.basket_product_list_item, parent, false);
			
			result.setOnClickListener(this);
			final View orderMinus = result.findViewById(R.id.order_minus);
			orderMinus.setOnClickListener(this);
			final View orderPlus = result.findViewById(R.id.order_plus);
			orderPlus.setOnClickListener(this);
			holder = new ViewHolder((TextView) result.findViewById(R.id.title), 
					(ImageView) result.findViewById(R.id.image), 
					(TextView)result.findViewById(R.id.price),
					orderMinus,
					(TextView) result.findViewById(R.id.order_counter),
					orderPlus);
			result.setTag(holder);
		} else {
			result = convertView;
			holder = (ViewHolder) result.getTag();
		}
		
		final String title = product != null ? product.title : null;
		if (product != null) {
			holder.title.setText(title);
		}
		
		// Both tags are rewritten on every bind, so a recycled row acts on its current item.
		holder.orderMinus.setTag(basketItem);
		holder.orderPlus.setTag(basketItem);
		
		if (product != null) {
			holder.price.setText(TextFormatter.getPriceString(inflater.getContext(), product.price, basket.currency));
			imageLoader.displayImage(product.main_image, new ImageViewAware(holder.image), displayImageOptions, imageTargetSize, null, null);
		}
		holder.counter.setText(Integer.toString(basketItem.quantity_of_product));
		return result;
	}
	
	@Override
	public void onClick(View v) {
		// The clicked view is disabled while the quantity and the listener are handled, and
		// enabled again afterwards.
		v.setEnabled(false);
		
		switch (v.getId()) {
		case R.id.list_item: {
			final ViewHolder holder = (ViewHolder) v.getTag();
			// A row click reads its item from the plus button's tag, because the row's own tag
			// holds the ViewHolder.
			final BasketItem basketItem = (BasketItem) holder.orderPlus.getTag();
			if (basketItem == null) {
				break;
			}
			if (onClickListener != null) {
				onClickListener.onItemClick(v, basket, basketItem);
			}
			break;
		}
		case R.id.order_minus: {
			final BasketItem basketItem = (BasketItem) v.getTag();
			// Quantity never goes below zero here. An item brought to zero stays in the list until
			// setData filters it out.
			if (basketItem == null || basketItem.quantity_of_product <= 0) {
				break;
			}
			basketItem.quantity_of_product--;
			notifyDataSetChanged();
			if (onClickListener != null) {
				onClickListener.onMinusClick(v, basket, basketItem);
			}	
			break;
		}
		case R.id.order_plus: {
			final BasketItem basketItem = (BasketItem) v.getTag();
			if (basketItem == null) {
				break;
			}
			basketItem.quantity_of_product++;
			notifyDataSetChanged();
			if (onClickListener != null) {
				onClickListener.onPlusClick(v, basket, basketItem);
			}
			break;
		}
		}
		
		v.setEnabled(true);
	}
}
