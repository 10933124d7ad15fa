/*
 * Builds the rows of a one-to-one chat list from a shared list of messages, with one header row in
 * front of them. Each message row picks a left or right layout depending on whether the current
 * user is the receiver. It shows either text or an image, and hides repeated date and time labels
 * by comparing the message with its neighbours in the list. Long presses open action sheets that
 * copy, share, download or delete. Download progress and message deletion are handed to the owning
 * chat activity.
 */
package com.belreno.alertstar.adapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.designtoast.DesignToast;
import com.cocosw.bottomsheet.BottomSheet;
import com.belreno.alertstar.ImageViewerActivity;
import com.belreno.alertstar.PrivateChatActivity;
import com.belreno.alertstar.R;
import com.belreno.alertstar.Utils.DownloadTask;
import com.belreno.alertstar.Utils.OnTaskResult;
import com.belreno.alertstar.model.MyMessage;
import com.skydoves.elasticviews.ElasticImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import static com.belreno.alertstar.App.MY_IMAGE_PATH;
import static com.belreno.alertstar.Utils.MyUtils.copy_text;
import static com.belreno.alertstar.Utils.MyUtils.cur_user;
import static com.belreno.alertstar.Utils.MyUtils.getChatDateString;
import static com.belreno.alertstar.Utils.MyUtils.getTimeString;
import static com.belreno.alertstar.Utils.MyUtils.getTimestampString;
import static com.belreno.alertstar.Utils.MyUtils.mDatabase;
import static com.belreno.alertstar.Utils.MyUtils.tbl_chat;

public class PrivateChatListAdapter extends BaseAdapter
{
	/**
	 * The owning screen is used to inflate rows, start intents, read the current chat room id,
	 * delete messages and show the download progress overlay. The adapter therefore only works
	 * inside that activity type.
	 */
	PrivateChatActivity activity;
	/**
	 * The adapter holds the caller's list and only reads it. Grouping compares each message with
	 * the entries just before and after it, so it relies on the caller keeping the list in display
	 * order.
	 */
	ArrayList<MyMessage> arrayList;

	public PrivateChatListAdapter(PrivateChatActivity activity, ArrayList<MyMessage> arrayList)
	{
		super();
		this.activity = activity;
		this.arrayList = arrayList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Maps the list row to an index in arrayList, shifted by the header row. For example, row
		// 3 reads arrayList.get(2). Row 0 gives -1, which is never used for a lookup.
		final int pos = position-1;

		// A fresh layout is inflated on every call and convertView is overwritten, so no
		// visibility or listener state carries over from a recycled row.
		LayoutInflater inflater = LayoutInflater.from(activity);
		if (position == 0)
		{
			convertView = inflater.inflate(R.layout.cell_chat_first, null);
		} else {
			final MyMessage adMessage = arrayList.get(pos);
			// Each message is assumed to have non-null sender_id and receiver_id, since both are
			// compared with equals on the field itself.
			boolean is_me = adMessage.sender_id.equals(cur_user.uid);

			// Messages addressed to the current user use the left layout. Every other message,
			// including the user's own, falls to the right-hand layout.
			if (adMessage.receiver_id.equals(cur_user.uid))
			{
				convertView = inflater.inflate(R.layout.cell_chat_left_update, null);

				LinearLayout ly_date = convertView.findViewById(R.id.ly_date);
				TextView txt_date = convertView.findViewById(R.id.txt_date);
				TextView txt_time = convertView.findViewById(R.id.txt_time);
				TextView txt_message = convertView.findViewById(R.id.txt_message);
				txt_message.setText(adMessage.content);

				ElasticImageView img_photo = convertView.findViewById(R.id.img_photo);
				img_photo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity, ImageViewerActivity.class);
						intent.putExtra("url", adMessage.file);
						activity.startActivity(intent);
					}
				});
				// A non-empty file turns the row into an image cell and an empty string makes it a
				// text cell. The file field must not be null, because isEmpty is called on it
				// directly.
				if (!adMessage.file.isEmpty())
				{
					txt_message.setVisibility(View.GONE);
					img_photo.setVisibility(View.VISIBLE);
					// An exception thrown while starting the image load is only printed, and the
					// row is still returned.
					try {
						Glide.with(activity).load(adMessage.file)
								.apply(new RequestOptions().placeholder(R.drawable.default_pic).centerCrop()).into(img_photo);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				} else {
					txt_message.setVisibility(View.VISIBLE);
					img_photo.setVisibility(View.GONE);
					txt_message.setText(adMessage.content);
				}

				// The "value" entry of the timestamp map must hold a Long. If it is missing, the
				// null is unboxed by new Date and throws.
				Long tsLong = (Long) adMessage.timestamp.get("value");
				String timeString = getTimeString(new Date(tsLong));
				txt_time.setText(timeString);
				String date_string = getChatDateString(new Date(tsLong));

				// pos >= 1 means a previous message exists. The first message always shows both
				// its date header and its time.
				if (pos >= 1)
				{
					MyMessage prev_message = arrayList.get(pos-1);
					Long tsLong2 = (Long) prev_message.timestamp.get("value");
					String prev_date_string = getChatDateString(new Date(tsLong2));
					String prev_time_string = getTimeString(new Date(tsLong2));

					// The date header appears only where the formatted day differs from the
					// previous message's. A run of messages from one day therefore shows a single
					// header.
					if (!date_string.equals(prev_date_string))
					{
						txt_date.setText(date_string);
						ly_date.setVisibility(View.VISIBLE);
					} else {
						ly_date.setVisibility(View.GONE);
					}

					// The time is hidden only when the date string, the time string and the sender
					// all match the previous message. For example, two messages from one sender
					// with the same time string show the time once, but a reply from the other
					// side shows it again.
					if ((timeString.equals(prev_time_string)) && (date_string.equals(prev_date_string)))
					{
						if (prev_message.sender_id.equals(adMessage.sender_id))
						{
							txt_time.setVisibility(View.GONE);
						} else {
							txt_time.setVisibility(View.VISIBLE);
						}
					} else {
						txt_time.setVisibility(View.VISIBLE);
					}
				} else {
					txt_date.setText(date_string);
					ly_date.setVisibility(View.VISIBLE);
					txt_time.setVisibility(View.VISIBLE);
				}

				// Marks the message as seen at tbl_chat/<room id>/messages/<message id>/seen. This
				// happens only when the room id is non-empty, someone else sent the message and it
				// is not seen yet. Because it runs while the row is being bound, the write happens
				// as soon as the list renders that row.
				if ((activity.adChatRoom._id.length() > 0) && (!is_me) && (!adMessage.seen))
				{
					mDatabase.child(tbl_chat).child(activity.adChatRoom._id).child("messages").child(adMessage._id).child("seen").setValue(true);
				}

				txt_message.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// The text action sheet offers copy and share of the message content. On
						// this side of the chat it has no delete entry.
						new BottomSheet.Builder(activity, R.style.BottomSheet_StyleDialog).title(activity.getResources().getString(R.string.actions)).sheet(R.menu.bottom_sheet_text_left).listener(
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// which is the ID of the menu item clicked
										if (which == R.id.copy_text) {
											copy_text(activity, adMessage.content);
											DesignToast.makeText(activity, activity.getResources().getString(R.string.message_copied_clipboard), 1, Toast.LENGTH_LONG).show();
										} else if (which == R.id.share_text) {
											Intent sendIntent = new Intent();
											sendIntent.setAction(Intent.ACTION_SEND);
											sendIntent.setType("text/plain");
											sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.message_from_chat));
											sendIntent.putExtra(Intent.EXTRA_TEXT, adMessage.content);
											activity.startActivity(Intent.createChooser(sendIntent, activity.getResources().getString(R.string.share_via)));
										}
									}
								}
						).show();
						// Returning false leaves the long press unconsumed for the text cell.
						return false;
					}
				});

				img_photo.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// The image action sheet works on the image URL rather than the content:
						// download it, copy it, or share it as plain text.
						new BottomSheet.Builder(activity, R.style.BottomSheet_StyleDialog).title("Actions").sheet(R.menu.bottom_sheet_img_left).listener(
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// which is the ID of the menu item clicked
										if (which == R.id.download) {
											do_download(adMessage.file);
										} else if (which == R.id.copy_url) {
											copy_text(activity, adMessage.file);
											DesignToast.makeText(activity, activity.getResources().getString(R.string.image_url_copied_clipboard), 1, Toast.LENGTH_LONG).show();
										} else if (which == R.id.share_url) {
											Intent sendIntent = new Intent();
											sendIntent.setAction(Intent.ACTION_SEND);
											sendIntent.setType("text/plain");
											sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.image_url));
											sendIntent.putExtra(Intent.EXTRA_TEXT, adMessage.file);
											activity.startActivity(Intent.createChooser(sendIntent, activity.getResources().getString(R.string.share_via)));
										}
									}
								}
						).show();
						// The long press is consumed, so the image viewer does not also open on release.
						return true;
					}
				});

			} else {
				// The right-hand cell repeats the left cell's image, date and time logic. It adds
				// a seen mark and delete entries in both action sheets.
				convertView = inflater.inflate(R.layout.cell_chat_right_update, null);

				LinearLayout ly_date = convertView.findViewById(R.id.ly_date);
				TextView txt_date = convertView.findViewById(R.id.txt_date);
				TextView txt_time = convertView.findViewById(R.id.txt_time);
				TextView txt_seen = convertView.findViewById(R.id.txt_seen);
				TextView txt_message = convertView.findViewById(R.id.txt_message);

				ElasticImageView img_photo = convertView.findViewById(R.id.img_photo);
				img_photo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity, ImageViewerActivity.class);
						intent.putExtra("url", adMessage.file);
						activity.startActivity(intent);
					}
				});
				if (!adMessage.file.isEmpty())
				{
					txt_message.setVisibility(View.GONE);
					img_photo.setVisibility(View.VISIBLE);
					try {
						Glide.with(activity).load(adMessage.file)
								.apply(new RequestOptions().placeholder(R.drawable.default_pic).centerCrop()).into(img_photo);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				} else {
					txt_message.setVisibility(View.VISIBLE);
					img_photo.setVisibility(View.GONE);
					txt_message.setText(adMessage.content);
				}

				Long tsLong = (Long) adMessage.timestamp.get("value");
				String timeString = getTimeString(new Date(tsLong));
				txt_time.setText(timeString);
				String date_string = getChatDateString(new Date(tsLong));

				if (pos >= 1)
				{
					MyMessage prev_message = arrayList.get(pos-1);
					Long tsLong2 = (Long) prev_message.timestamp.get("value");
					String prev_date_string = getChatDateString(new Date(tsLong2));
					String prev_time_string = getTimeString(new Date(tsLong2));

					if (!date_string.equals(prev_date_string))
					{
						txt_date.setText(date_string);
						ly_date.setVisibility(View.VISIBLE);
					} else {
						ly_date.setVisibility(View.GONE);
					}

					if ((timeString.equals(prev_time_string)) && (date_string.equals(prev_date_string)))
					{
						if (prev_message.sender_id.equals(adMessage.sender_id))
						{
							txt_time.setVisibility(View.GONE);
						} else {
							txt_time.setVisibility(View.VISIBLE);
						}
					} else {
						txt_time.setVisibility(View.VISIBLE);
					}
				} else {
					txt_date.setText(date_string);
					ly_date.setVisibility(View.VISIBLE);
					txt_time.setVisibility(View.VISIBLE);
				}

				// The seen mark is shown only on the last message of a same-minute group of one sender
				if (pos < arrayList.size()-1)
				{
					// A next message exists here. For example, with five messages, pos 3 checks
					// pos 4, while pos 4 is last and skips to always showing the mark.
					MyMessage next_message = arrayList.get(pos+1);
					Long tsLong3 = (Long) next_message.timestamp.get("value");
					String date_string2 = getChatDateString(new Date(tsLong3));
					String timeString2 = getTimeString(new Date(tsLong3));

					// The mark is hidden when the next message has the same date string, the same
					// time string and the same sender. Only the last message of such a run carries
					// it.
					if ((timeString.equals(timeString2)) && (date_string.equals(date_string2)) && (next_message.sender_id.equals(adMessage.sender_id)))
					{
						txt_seen.setVisibility(View.GONE);
					} else {
						txt_seen.setVisibility(View.VISIBLE);
					}
				} else {
					txt_seen.setVisibility(View.VISIBLE);
				}

				// Two marks are shown only for the user's own message that the other side has
				// flagged as seen. Otherwise a single mark is shown.
				if ((is_me) && (adMessage.seen))
				{
					txt_seen.setText("\u2713\u2713");
				} else {
					txt_seen.setText("\u2713");
				}

				txt_message.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						new BottomSheet.Builder(activity, R.style.BottomSheet_StyleDialog).title(activity.getResources().getString(R.string.actions)).sheet(R.menu.bottom_sheet_text_right).listener(
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// which is the ID of the menu item clicked
										if (which == R.id.copy_text) {
											copy_text(activity, adMessage.content);
											DesignToast.makeText(activity, activity.getResources().getString(R.string.message_copied_clipboard), 1, Toast.LENGTH_LONG).show();
										} else if (which == R.id.share_text) {
											Intent sendIntent = new Intent();
											sendIntent.setAction(Intent.ACTION_SEND);
											sendIntent.setType("text/plain");
											sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.message_from_chat));
											sendIntent.putExtra(Intent.EXTRA_TEXT, adMessage.content);
											activity.startActivity(Intent.createChooser(sendIntent, activity.getResources().getString(R.string.share_via)));
										} else if (which == R.id.delete) {
											// Deletion is delegated to the activity, and the
											// confirmation toast is shown right after the call
											// without waiting for any result.
											activity.delete_message(adMessage);
											DesignToast.makeText(activity, activity.getResources().getString(R.string.message_deleted), 1, Toast.LENGTH_LONG).show();
										}
									}
								}
						).show();
						return false;
					}
				});

				img_photo.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						new BottomSheet.Builder(activity, R.style.BottomSheet_StyleDialog).title("Actions").sheet(R.menu.bottom_sheet_img_right).listener(
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// which is the ID of the menu item clicked
										if (which == R.id.download) {
											do_download(adMessage.file);
										} else if (which == R.id.copy_url) {
											copy_text(activity, adMessage.file);
											DesignToast.makeText(activity, activity.getResources().getString(R.string.image_url_copied_clipboard), 1, Toast.LENGTH_LONG).show();
										} else if (which == R.id.share_url) {
											Intent sendIntent = new Intent();
											sendIntent.setAction(Intent.ACTION_SEND);
											sendIntent.setType("text/plain");
											sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.image_url));
											sendIntent.putExtra(Intent.EXTRA_TEXT, adMessage.file);
											activity.startActivity(Intent.createChooser(sendIntent, activity.getResources().getString(R.string.share_via)));
										} else if (which == R.id.delete) {
											activity.delete_message(adMessage);
											DesignToast.makeText(activity, activity.getResources().getString(R.string.image_deleted), 1, Toast.LENGTH_LONG).show();
										}
									}
								}
						).show();
						// The long press is consumed, so the image viewer does not also open on release.
						return true;
					}
				});

			}
		}
		return convertView;
	}

	/**
	 * Downloads the image at url into the app's image folder and reports start, completion and
	 * error through the activity's progress overlay and toasts.
	 */
	void do_download(String url)
	{
		// The target name is MY_IMAGE_PATH, then the separator, then the current timestamp string,
		// then ".jpg". Every download is saved as a JPEG name whatever the URL's format.
		String fileName = MY_IMAGE_PATH + File.separator + getTimestampString() + ".jpg";

			new DownloadTask(activity, fileName, new OnTaskResult()
			{
				@Override
				public void onTaskStarted()
				{
					// The overlay shown here is dismissed in both onTaskCompleted and onTaskError,
					// so each of these outcomes closes it.
					activity.progressHUD.setLabel("Downloading image..");
					activity.progressHUD.show();
				}

				// Progress values are ignored, so the overlay only shows its fixed label while the
				// task runs.
				@Override
				public void onTaskUpdated(Integer... values)
				{

				}

				@Override
				public void onTaskCompleted()
				{
					activity.progressHUD.dismiss();
					// The toast names the folder rather than the file, since the timestamped name
					// is not kept beyond this method.
					DesignToast.makeText(activity, "Downloaded in " + MY_IMAGE_PATH, 1, Toast.LENGTH_LONG).show();
				}

				@Override
				public void onTaskError(String error)
				{
					activity.progressHUD.dismiss();
					DesignToast.makeText(activity, error, 3, Toast.LENGTH_LONG).show();
				}
			}).execute(url);
	}

	// One extra row for the header cell at position 0
	@Override
	public int getCount() {
		// For example, five messages give six rows: row 0 is the header and rows 1 to 5 map to
		// indices 0 to 4.
		return arrayList.size() + 1;
	}

	@Override
	public Object getItem(int i) {
		// No item objects are exposed through the adapter. Rows are built only from arrayList
		// inside getView.
		return null;
	}

	@Override
	public long getItemId(int i) {
		// Every row reports id 0, so list item ids cannot tell messages apart.
		return 0;
	}
}
