/*
 * Shows the confirmation screen after an order is placed: the title carries the order number, and
 * one row is added per phone of the delivery organization below a header. setData must be called
 * before the view is created, because createView reads the data and organization fields. When the
 * organization is working now, or has no working hours set, each phone row is tinted and a tap
 * passes the number stored as the row's tag to makePhoneCall. A call may first request the
 * CALL_PHONE permission; the number is kept in tempPhone so that onRequestPermissionsResult can
 * repeat the call without checking again. A placed call sends a tracking event.
 */
package ru.cymevo.fragment;

import android.Manifest;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.NestedScrollView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;

import java.util.Iterator;
import java.util.List;

import ru.cymevo.IPermissionCodes;
import ru.cymevo.MainActivity;
import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.data.DeliveryOrganization;
import ru.cymevo.data.Order;
import ru.cymevo.data.OrganizationPhone;
import ru.cymevo.tracker.TrackerEvent;
import ru.cymevo.tracker.TrackerEventHelper;
import ru.cymevo.tracker.TrackerHelper;
import ru.cymevo.utils.GlobalContext;
import ru.cymevo.utils.PhoneFormatHelper;
import ru.beldelix.Density;
import ru.beldelix.PermissionsUtils;
import ru.beldelix.PhoneUtils;

public class OrderFinishFragment extends BaseFragment {
    public static final String NAME = "OrderFinishFragment";

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.order_finish, container, false);

        // Отключаем вложенную прокрутку у scroll-компонента
        View mScrollView = view.findViewById(R.id.scrollView);
        mScrollView.setNestedScrollingEnabled(false);
        // Нижняя панель показывается и отслеживает прокрутку
        MainActivity context = (MainActivity)getActivity();
        NestedScrollView scrollView = (NestedScrollView) mScrollView;
        scrollView.setNestedScrollingEnabled(false);
        BottomNavigationBar bottomNavigationBar = context.getBottomNavigationBar();
        // With no bottom bar, no scroll listener is attached and the scroll view just scrolls.
        if (bottomNavigationBar != null) {
            bottomNavigationBar.show(false); // показали
            BottomBarScrollNestedViewOnScrollChangeListener listener = new BottomBarScrollNestedViewOnScrollChangeListener(bottomNavigationBar);
            scrollView.setOnScrollChangeListener(listener);
        }

        Context ctx = inflater.getContext();

        // When setData was not called or the order has no number, the title keeps the text from
        // the layout; otherwise the number is formatted into string a96.
        if (null != data) {
            String number = data.cms_order_number;
            if (null != number) {
                TextView view1 = (TextView) view.findViewById(R.id.title);
                String text = ctx.getString(R.string.a96, number);
                view1.setText(text);
            }
        }

        {
            // addPhones inserts rows right after the title1 header inside this layout, so title1
            // is expected to be a direct child of linear.
            LinearLayout linear = (LinearLayout) view.findViewById(R.id.linear);
            addPhones(linear);
        }

        return view;
    }

    private Order data;
    private DeliveryOrganization organization;

    /**
     * Call this before the view is created; a null organization leaves the phone section empty.
     */
    public void setData(Order data, @Nullable DeliveryOrganization organization) {
        this.data = data;
        this.organization = organization;
    }

    private String title;

    @Override
    public CharSequence getTitle() {
        // The title is read from resources once and then cached for this instance.
        if (null == title) {
            title = GlobalContext.getApplication().getString(R.string.a98);
        }

        return title;
    }


    /**
     * Добавим список телефонов организации
     *
     * @param container Контейнер для телефонов
     */
    private void addPhones(LinearLayout container) {
        // No organization or no phones means no rows are added and the header stands alone.
        if (null == organization) {
            return;
        }

        List<OrganizationPhone> phones = organization.phones;
        if (null == phones || phones.isEmpty()) {
            return;
        }

        Context context = container.getContext();
        _Application application = (_Application) context.getApplicationContext();
        // Заголовок, после которого добавляются телефоны
        TextView titleTextView = (TextView) container.findViewById(R.id.title1);
        // Код страны, будет использован для форматирования телефона
        String code = application.getISO3Country();
        // Работает ли организация сейчас (или часы работы не заданы)
        boolean working = organization.isWorkingNow() || organization.isWorkingHoursNotSet();
        // Единственный listener, используемый текущим фрагментом
        // Прикрепляется сразу ко всем телефонам
        View.OnClickListener onClickListener = working ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the raw data.phone string set in the loop below, not the formatted
                // text.
                String data = v.getTag().toString();
                makePhoneCall(data, true);
            }
        } : null;

        // indexOfChild gives -1 when title1 is not a direct child, so phones would then start at
        // index 0. Example: header at index 2 puts the first phone at 3 and the second at 4.
        int firstIndex = container.indexOfChild(titleTextView) + 1;
        int index = firstIndex;

        TextView lastView /* последний обработанный view */ = null;

        for (Iterator<OrganizationPhone> iterator = phones.iterator(); iterator.hasNext(); ) {
            OrganizationPhone data = iterator.next();
            // index equals firstIndex only until a row is actually added, so the first added row
            // gets no top margin even if earlier entries were skipped.
            TextView phoneView = addPhoneTextView(container, index, index == firstIndex, data, working, code);
            if (null != phoneView) {
                lastView = phoneView;
                // Присоединим телефон как тэг
                lastView.setTag(data.phone);
                if (working)
                    lastView.setOnClickListener(onClickListener);
                // The index advances only for added rows, so phones with no number leave no gap.
                index++;
            }
        }

        // Для последнего присоединим побольше отступа снизу
        if (null != lastView) {
            // The params were created as LinearLayout.LayoutParams in addPhoneTextView, which
            // makes this cast hold.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) lastView.getLayoutParams();
            layoutParams.bottomMargin = Density.getIntValue(context, 4);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        beforeCreateOptionsMenu(menu);
        // Items from earlier screens are cleared so only the product_page menu remains.
        menu.clear();
        menuInflater.inflate(R.menu.product_page, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * Добавляем телефон.
     *
     * @param linear      Родительский контейнер, куда добавлять телефон
     * @param index       Индекс, куда добавить информацию
     * @param addTopSpace true - первый телефон, отступ сверху не нужен
     * @param data        Данные телефона, которые нужно вывести
     * @param digit       Организация работает сейчас, телефон выделяется цветом
     * @param customAreaCode Код страны для форматирования телефона
     * @return Созданный TextView или null, если телефона нет.
     */
    private TextView addPhoneTextView(ViewGroup linear, int index, boolean addTopSpace, OrganizationPhone data, boolean digit, String customAreaCode) {
        Context context = linear.getContext();
        Resources resources = context.getResources();

        if (null == data) {
            return null;
        }

        String phoneString = data.phone;
        if (null == phoneString) {
            return null;
        }

        // Rows after the first are separated by 8 units converted by Density.getIntValue; the
        // first sits right under the header.
        int topSpace = addTopSpace ? 0 : Density.getIntValue(resources, 8);
        // Собираем spannable строчку из телефона + описание
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        // Присоединяем телефон, предв. отформатированный
        spannableStringBuilder.append(PhoneFormatHelper.formatPhone(phoneString, customAreaCode));
        // Задаем размер шрифта в dip
        spannableStringBuilder.setSpan(new AbsoluteSizeSpan(20, true), 0, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Окрашиваем телефон в определенный цвет, в зависимости работает организация сейчас или нет
        if (digit)
            spannableStringBuilder.setSpan(new ForegroundColorSpan(resources.getColor(R.color.primary)), 0, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        else
            spannableStringBuilder.setSpan(new ForegroundColorSpan(resources.getColor(R.color.text_grey)), 0, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Телефон рисуем жирным
        spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Описание добавляем, только если оно не пустое
        String descr = data.description;
        // The phone spans were set with SPAN_EXCLUSIVE_EXCLUSIVE over the phone text only, so they
        // do not spread onto the newline and description appended here. Example: a 16-character
        // formatted phone keeps its spans on [0,16), and the description spans start at 16.
        if (null != descr && descr.length() != 0) {
            // Нужно узнать точку, с которой начинается описание
            int start = spannableStringBuilder.length();
            // Добавляем в конец новой строки
            spannableStringBuilder.append('\n');
            // Добавляем само описание
            spannableStringBuilder.append(descr);
            // Размер шрифта немного поменьше от исходного
            spannableStringBuilder.setSpan(new AbsoluteSizeSpan(16, true), start, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Цвет по прежнему серый
            spannableStringBuilder.setSpan(new ForegroundColorSpan(resources.getColor(R.color.text_grey)), start, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Создаем текстфилд
        TextView view = new TextView(context);
        // Установим стандартный размер шрифта, актуально если не задали размер в SpannableStringBuilder
        view.setTextSize(18);
        // The size of 18 applies only to text outside the spans above, which here cover the whole
        // row.
        view.setText(spannableStringBuilder);

        // Letter spacing exists only from Lollipop, and the sans-serif typeface is set only from
        // Jelly Bean, so older devices keep the defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setLetterSpacing(-0.02f);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        }

        // Создаем общий лайоутпараметр для вьюхи
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Проинициализируем с отступами
        layoutParams.topMargin      = topSpace;
        // The same side margin of 12 units is used on both sides.
        layoutParams.leftMargin     = Density.getIntValue(resources, 12);
        layoutParams.rightMargin    = layoutParams.leftMargin;
        // Добавляем в указанное место
        linear.addView(view, index, layoutParams);
        // Вернем для возможно последующих работ
        return view;
    }

    /**
     * The number comes from a row tag or from tempPhone; checkPermission is false only when
     * retrying after the permission was granted.
     */
    void makePhoneCall(String phone, boolean checkPermission) {
        if (null == phone) {
            return;
        }
        // Null or empty numbers are ignored and do not replace tempPhone.
        if (0 == phone.length()) {
            return;
        }

        // Сохраним номер для звонка после получения разрешения
        tempPhone = phone;

        // tempPhone is saved before this check, so a detached fragment still remembers the last
        // number.
        FragmentActivity activity = getActivity();
        if (null == activity) {
            return;
        }

        if (checkPermission) {
            if (!PermissionsUtils.checkPermission(activity, Manifest.permission.CALL_PHONE)) {
                // The call continues in onRequestPermissionsResult when the result arrives with
                // PERMISSION_CALL_PHONE_RC.
                requestPermissions(NAME, new String[]{Manifest.permission.CALL_PHONE}, IPermissionCodes.PERMISSION_CALL_PHONE_RC);
                return;
            }
        }

        // The statistics event is sent only when PhoneUtils reports the call was made; without an
        // organization the entity id is 0.
        if (true == PhoneUtils.makeCall(activity, phone)) {
            final long entityId = null != organization ? organization.id : 0L;
            TrackerEventHelper.sendEventStatistics(new TrackerEvent(
                    TrackerHelper.getTracker(activity),
                    "pages", "call", "call", "delivery_organization", TrackerEventHelper.appendLabelParameter(
                    TrackerEventHelper.makeLabelParameter("entity_id", String.valueOf(entityId)),
                    TrackerEventHelper.makeLabelParameter("phone", phone)
            ), entityId));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Null arrays from the framework are ignored, so no retry happens.
        if (null == permissions) {
            return;
        }
        if (null == grantResults) {
            return;
        }

        if (IPermissionCodes.PERMISSION_CALL_PHONE_RC == requestCode) {
            // The retry passes false so the permission is not checked or requested again.
            if (PermissionsUtils.isAllPermissionsGranted(permissions, grantResults)) {
                makePhoneCall(tempPhone, false);
            }
        }
    }
    /**
     * Number waiting for the CALL_PHONE permission; each makePhoneCall with a non-empty number
     * overwrites it.
     */
    String tempPhone;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
