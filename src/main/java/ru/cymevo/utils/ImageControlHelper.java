/*
 * Wires groups of image pickers in a layout. Tapping an image opens SelectPictureHelper for that
 * ImageView. A successful pick shows that entry's remove button and the next hidden group, and a
 * remove button hides its own group. getImages then collects the File tag of the image view in
 * each visible group, so hidden groups drop out even if they still hold a picture. Each
 * ImageControls entry names a group id, an image id and a remove-button id, where -1 means there
 * is no remove button.
 */
package ru.cymevo.utils;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.cymevo.tasks.IResultCallback;

public class ImageControlHelper
{
	public static class ImageControls
	{
		final int m_groupId;
		final int m_imageId;
		final int m_removeId;
		
		public ImageControls(int groupId, int imageId, int removeId)
		{
			m_groupId = groupId;
			m_imageId = imageId;
			m_removeId = removeId;
		}
	}
	
	protected View m_parentView;
	protected Fragment m_parentFragment;
	protected ImageControls[] m_imageControls;
	
	public ImageControlHelper(View parentView, Fragment parentFragment, ImageControls[] imageControls)
	{
		m_parentView = parentView;
		m_parentFragment = parentFragment;
		m_imageControls = imageControls;
		
		for (int i = 0; i < m_imageControls.length; i++)
		{			
			m_parentView.findViewById(m_imageControls[i].m_imageId).setOnClickListener(new View.OnClickListener()
			{
				private ImageControls m_imageControls;
				
				// init stores this iteration's entry inside the listener, so each listener keeps
				// its own entry instead of reading the loop index.
				public View.OnClickListener init(ImageControls imageControls)
				{
					m_imageControls = imageControls;
					return this;
				}
				
				@Override
				public void onClick(View v)
				{
					new SelectPictureHelper(m_parentFragment
								, (ImageView)m_parentView.findViewById(m_imageControls.m_imageId)
								, new IResultCallback()
					{

						@Override
						@SuppressWarnings("unused")
						public void onFinished(Result result, Throwable error)
						{
							// A pick that ends with an error leaves the layout unchanged.
							if (null != error) return;
							if (-1 != m_imageControls.m_removeId) { m_parentView.findViewById(m_imageControls.m_removeId).setVisibility(View.VISIBLE); }
							// Показываем первую скрытую группу, начиная со второй
							for (int i = 1; i < ImageControlHelper.this.m_imageControls.length; i++)
							{
								View v = m_parentView.findViewById(ImageControlHelper.this.m_imageControls[i].m_groupId);
								// The null check skips group ids that are absent from the layout,
								// and the break shows only one group per pick. Example: if groups
								// 0 and 1 are visible and 2 and 3 are hidden, group 2 is shown.
								if (null != v && View.VISIBLE != v.getVisibility())
								{
									m_parentView.findViewById(ImageControlHelper.this.m_imageControls[i].m_groupId).setVisibility(View.VISIBLE);
									break;
								}
							}
						}
					
					}).selectImage(v);
				}
				
			}.init(imageControls[i]));
			
			if (-1 != imageControls[i].m_removeId)
			{
				getImageButton(imageControls[i].m_removeId).setOnClickListener(new View.OnClickListener()
				{
					private ImageControls m_imageControls;
					
					public View.OnClickListener init(ImageControls imageControls)
					{
						m_imageControls = imageControls;
						return this;
					}
					
					@Override
					public void onClick(View v)
					{
						// Only the group is hidden and the image tag stays, but getImages skips
						// hidden groups.
						m_parentView.findViewById(m_imageControls.m_groupId).setVisibility(View.GONE);
					}
					
				}.init(imageControls[i]));
			}
		}
	}
	
	public File[] getImages()
	{
		List<File> imageFiles = new ArrayList<File>();
		
		for (int i = 0; i < m_imageControls.length; i++)
		{
			if (View.VISIBLE == m_parentView.findViewById(m_imageControls[i].m_groupId).getVisibility())
			{
				if (null != m_parentView.findViewById(m_imageControls[i].m_imageId).getTag())
				{
					imageFiles.add((File)m_parentView.findViewById(m_imageControls[i].m_imageId).getTag()); 
				}
			}
		}		
		return imageFiles.toArray(new File[imageFiles.size()]);
	}

	private ImageButton getImageButton(int id)
	{
		return (ImageButton)m_parentView.findViewById(id);
	}


	
}
