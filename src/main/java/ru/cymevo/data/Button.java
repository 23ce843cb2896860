/*
 * Entity of type Buttons with titles, icon and picture references, a link or phone target, a
 * position and published/deleted flags.
 */
package ru.cymevo.data;

public class Button extends Entity {
	public String buttonTitle;
	public String icon;

	public long row_id;
	public String table;
	public String title;
	public int pos;
	public String pic;
	public int resId;
	
	public String link;
	public String phone;

	public String image;
	public String imageMini;
	public String pictureUrl;

	public boolean published;
	public boolean deleted;

	public Button() {
		super(EntityType.Buttons);
	}
}
