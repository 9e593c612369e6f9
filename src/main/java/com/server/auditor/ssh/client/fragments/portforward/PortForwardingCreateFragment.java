/*
 * Builds the screen for creating or editing one port-forwarding rule and saves the result as a new
 * or updated record. newInstance passes an existing rule through the fragment arguments, and
 * onCreate reads it back together with its host id. onCreateView then binds the host picker,
 * fields, type spinner and validators, and fills the form from the rule. The spinner position
 * selects the local, remote or dynamic layout. onSave validates the form, turns it into a
 * RuleDBModel through buildRule, inserts or updates it through the PF API adapter, starts a full
 * sync and closes the editor. The help images are sized from the window width and slide in and out
 * on request.
 */
package com.server.auditor.ssh.client.fragments.portforward;

import android.content.res.Configuration;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valmenex.terminal.transport.base.types.PortForwardType;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.hosts.HostsGroupAdapter;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.fragments.editors.base.BaseEditorMenuFragment;
import com.server.auditor.ssh.client.fragments.hostpicker.HostListFragment;
import com.server.auditor.ssh.client.fragments.hostpicker.HostPicker;
import com.server.auditor.ssh.client.interfaces.TitleIconProvider;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.util.UriUtils;
import com.server.auditor.ssh.client.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.animation.SlideAnimations;
import com.server.auditor.ssh.client.widget.validation.MaterialEditTextValidator;
import com.server.auditor.ssh.client.widget.validation.Validator;

import java.net.URI;
import java.util.Arrays;

@SuppressWarnings({"UnusedDeclaration"})
public class PortForwardingCreateFragment extends BaseEditorMenuFragment
        implements TitleIconProvider {

    // Duration passed to the slide animations that show and hide both help images.
    private static final long HELP_LAYOUT_ANIM_DURATION = 500;
    // Heights of the two help images at a reference width of 1200; scaleHelpImage multiplies them
    // by the available width divided by 1200, so each image keeps its proportions.
    private static final float RAW_BOUND_ADDRESS_IMAGE_HEIGHT = 430;
    private static final float RAW_PF_HELP_IMAGE_HEIGHT = 800;

    // Argument key under which newInstance stores the rule to edit and from which onCreate reads
    // it back.
    public static final String BUNDLE_PF_KEY = "bundle_pf_key";

    private MaterialEditText portField;
    private MaterialEditText hostField;
    private MaterialEditText destPortField;
    private MaterialEditText boundAddressField;

    private Spinner typeSpinner;



    private LinearLayout boundAddressLayout;
    private LinearLayout helpLayout;

    // Created once per fragment and attached to the type spinner and the "advanced" text in
    // initTypeSpinner and bindViews.
    private final SpinnerSelectionListener itemSelectedListener = new SpinnerSelectionListener();
    private final HelpClickListener helpClickListener = new HelpClickListener();

    private ImageView boundAddressHelpImage;

    private ImageView helpImage;
    private LinearLayout destinationPortLayout;
    private LinearLayout destinationHostLayout;
    private TextView localHostLabel;
    private TextView localPortLabel;
    private TextView destinationHostLabel;
    private TextView destinationPortLabel;

    private HostPicker hostPicker;
    // Local id of the chosen host, where -1 means none. onCreate seeds it from the edited rule and
    // the host picker callback updates it later. validateInput rejects any value of zero or less.
    private long hostId = -1;
    // Set on every onStart; reportRuleCreated subtracts it from the save time, so the reported
    // duration covers the time since the fragment last started.
    private long startTime;
    // Null while a new rule is being created. Once set, the fragment is in edit mode: the title
    // changes and buildRule updates this object instead of building a new one.
    private RuleDBModel rule;
    // One validator per input field, created in initValidators after bindViews has found the
    // fields.
    private MaterialEditTextValidator portValidator;
    private MaterialEditTextValidator destPortValidator;
    private MaterialEditTextValidator hostValidator;
    private MaterialEditTextValidator boundAddressValidator;

    // With a null rule no arguments are set and the fragment opens in create mode. Otherwise the
    // rule travels as a Parcelable in the arguments, which stay with the fragment when it is
    // recreated.
    public static PortForwardingCreateFragment newInstance(@Nullable RuleDBModel rule) {
        PortForwardingCreateFragment portForwardingCreateFragment = new PortForwardingCreateFragment();
        if (rule != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(BUNDLE_PF_KEY, rule);
            portForwardingCreateFragment.setArguments(bundle);
        }
        return portForwardingCreateFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hostId is copied here, before the view exists, so selectPreselectedHost can show the
        // rule's host when onCreateView runs.
        if(getArguments() != null && getArguments().containsKey(BUNDLE_PF_KEY)) {
            rule = getArguments().getParcelable(BUNDLE_PF_KEY);
            hostId = rule.getHostId();
        }

        initHostPicker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.port_forwarding_create_fragment, container, false);
        // The picker must be bound to its container before a host is selected into it. bindViews
        // must run before initValidators and fillFormFromRule, which use the fields it finds.
        hostPicker.bind((ViewGroup) view.findViewById(R.id.host_picker_root));
        selectPreselectedHost();
        bindViews(view);
        initTypeSpinner(view);
        // The screen name comes from getTitleRes, which already reflects create or edit mode
        // because onCreate has read the rule.
        AnalyticsTracker.getInstance().sendScreen(getString(getTitleRes()));
        initValidators();
        // The form is filled once the views and the spinner exist. Any view state saved for a
        // recreated view is restored after this, so unsaved edits are kept.
        fillFormFromRule();
        return wrapContentView(view);
    }


    @Override
    public void onStart() {
        super.onStart();
        startTime = System.currentTimeMillis();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The help image heights were computed for the old window width, so visible images are
        // hidden instead of being left at a wrong size. The next toggle computes the size again.
        if (boundAddressHelpImage.isShown()) {
            boundAddressHelpImage.setVisibility(View.GONE);
        }
        if (helpImage.isShown()) {
            helpImage.setVisibility(View.GONE);
        }
    }

    public void toggleHelp() {
        // The height is computed before the branch because both animations need it. On show, the
        // image is scaled once more in a pre-draw listener that removes itself, so that it runs
        // only for the next frame.
        int imageHeight = scaleHelpImage(helpImage, RAW_PF_HELP_IMAGE_HEIGHT);
        if (helpImage.isShown()) {
            SlideAnimations.hideWithSlide(helpImage, helpLayout, imageHeight, HELP_LAYOUT_ANIM_DURATION);
        } else {
            SlideAnimations.showWithSlide(helpImage, helpLayout, imageHeight, HELP_LAYOUT_ANIM_DURATION);
            helpImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    helpImage.getViewTreeObserver().removeOnPreDrawListener(this);
                    scaleHelpImage(helpImage, RAW_PF_HELP_IMAGE_HEIGHT);
                    return true;
                }
            });
        }
    }


    @Override
    public int getTitleRes() {
        // Also used as the analytics screen name in onCreateView.
        return rule == null ? R.string.create_new_rule : R.string.edit_pf_rule;
    }

    @Override
    public int getIconRes() {
        return R.drawable.menu_portforward;
    }

    @Override
    public int getBackgroundColorResId() {
        return android.R.color.transparent;
    }

    @Override
    protected void onSave() {
        try {
            // validateInput shows its own field errors or toast, so a false result just leaves the
            // form open for correction.
            if (validateInput()) {
                if (rule == null) {
                    // The rule is assigned only after a successful insert, so a failed insert
                    // keeps the fragment in create mode.
                    RuleDBModel newRule = buildRule();
                    // An id below 1 is treated as a failed insert and turned into
                    // SQLiteConstraintException. It therefore ends in the same "rule already
                    // exists" toast as a real constraint failure raised by postItem.
                    long idInDatabase = AdapterRegistry.getInstance().getPFApiAdapter().postItem(newRule);

                    if (idInDatabase < 1) {
                        throw new SQLiteConstraintException();
                    } else {
                        newRule.setIdInDatabase(idInDatabase);
                        rule = newRule;
                        // On success a full sync starts and the editor closes. reportRuleCreated
                        // runs after the pop and reads the form values again through buildRule.
                        AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
                        getFragmentManager().popBackStack();
                        reportRuleCreated();
                    }
                } else {
                    // buildRule writes the form values into the existing rule object, so rule
                    // holds the new values before putItem runs, whatever putItem returns.
                    rule = buildRule();
                    long idInDatabase = rule.getIdInDatabase();
                    // A running instance of this rule is stopped before the update is stored, so
                    // it does not keep forwarding with its old settings. The rule is not restarted
                    // here.
                    for(Integer runningRuleId : SessionManager.getInstance().getRunningRuleIds()) {
                        if (runningRuleId == idInDatabase) {
                            SessionManager.getInstance().stopRule(idInDatabase);
                        }
                    }
                    int updatingStatus = AdapterRegistry.getInstance().getPFApiAdapter().putItem(rule);

                    // A status below 1 counts as a failed update and shows the same toast as a
                    // duplicate rule.
                    if (updatingStatus < 1) {
                        throw new SQLiteConstraintException();
                    } else {
                        AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
                        getFragmentManager().popBackStack();
                    }
                }
            }
        } catch (SQLiteConstraintException exc) {
            showToast(R.string.toast_this_rule_has_already_existed);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.create_pf_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        switch (id) {
            // The help item toggles the large help image. Every other item goes to the base
            // editor's menu handling.
            case R.id.help_new_pf:
                toggleHelp();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public boolean isHostPickerEmpty() {
        // Returns the negation of the picker's popHostList result.
        return !hostPicker.popHostList();
    }

    private void initHostPicker() {
        // The picker opens its host list in R.id.content_frame, sorted for port forwarding. After
        // onCreate, this callback is the only place that changes hostId. A null host resets it to
        // -1, which makes validateInput fail.
        hostPicker = new HostPicker(getActivity(), getFragmentManager(), R.id.content_frame, HostsGroupAdapter.SortMode.PortForwarding, new HostListFragment.HostSelectListener() {
            @Override
            public void onHostSelected(Host host) {
                if (host != null) {
                    hostId = host.getLocalId();
                } else {
                    hostId = -1;
                }
            }
        });
    }

    private void selectPreselectedHost() {
        // Nothing is selected in create mode, or whenever hostId is still -1.
        if (hostId != -1) {
            Host host = AdapterRegistry.getInstance().getHostsDBAdapter().getApplicationModel(hostId);
            hostPicker.selectHost(host);
        }
    }

    private void initTypeSpinner(View view) {
        // Adapter positions are the indexes used by getSelectedType, SpinnerSelectionListener and
        // fillFormFromRule: 0 is local, 1 is remote and 2 is dynamic. The order of the string
        // array must stay in step with all three.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.headerspiner, Arrays.asList(getResources().getStringArray(R.array.type_pf)));
        adapter.setDropDownViewResource(R.layout.simple_list_item);
        typeSpinner = (Spinner) view.findViewById(R.id.choose_type_pf);
        typeSpinner.setAdapter(adapter);
        typeSpinner.setOnItemSelectedListener(itemSelectedListener);
    }

    private void bindViews(View view) {
        portField = (MaterialEditText) view.findViewById(R.id.editForLPort);
        hostField = (MaterialEditText) view.findViewById(R.id.editForHost);
        destPortField = (MaterialEditText) view.findViewById(R.id.editForRPort);
        boundAddressField = (MaterialEditText) view.findViewById(R.id.editForBoundAddress);
        destinationPortLayout = (LinearLayout) view.findViewById(R.id.layoutDestinationPort);
        destinationHostLayout = (LinearLayout) view.findViewById(R.id.layoutDestinationHost);
        localHostLabel = (TextView) view.findViewById(R.id.tvLocalHost);
        localPortLabel = (TextView) view.findViewById(R.id.tvLocalPort);
        destinationHostLabel = (TextView) view.findViewById(R.id.tvDestinationHost);
        destinationPortLabel = (TextView) view.findViewById(R.id.tvDestinationPort);
        boundAddressLayout = (LinearLayout) view.findViewById(R.id.bound_address_layout);
        helpLayout = (LinearLayout) view.findViewById(R.id.pf_under_help);
        boundAddressHelpImage = (ImageView) view.findViewById(R.id.pf_help_bound_address_imgage_view);
        helpImage = (ImageView) view.findViewById(R.id.pf_help_image_view);
        TextView advancedTextView = (TextView) view.findViewById(R.id.advanced_text_view);
        advancedTextView.setOnClickListener(helpClickListener);
    }

    private void initValidators() {
        // Each validator wraps one field and shows its error message on that field when a check
        // fails.
        portValidator = new MaterialEditTextValidator(portField);
        destPortValidator = new MaterialEditTextValidator(destPortField);
        hostValidator = new MaterialEditTextValidator(hostField);
        boundAddressValidator = new MaterialEditTextValidator(boundAddressField);
    }

    private boolean validateInput() {
        boolean result = false;
        // A hostId of zero or less means no usable host was picked. In that case the toast is the
        // only feedback and no field is checked.
        if (hostId <= 0) {
            showToast(R.string.toast_incorrect_chosen_host);
        } else {
            boolean validRes = true;

            // Shared by the host and port checks; when it fails, the "required field" message is
            // shown.
            Validator<String> nonEmpty = new Validator<String>() {
                @Override
                public boolean isValid(String value) {
                    return !TextUtils.isEmpty(value);
                }
            };
            // Dynamic rules have no destination, so their host field is skipped. Within one field,
            // && stops at the first failing check, so each field shows at most one error. The host
            // passes the format check when makeSshUri2 can build a URI from it with a fixed user
            // and port 22; only a non-null result matters.
            if (!getSelectedType().equals("Dynamic Rule")) {
                validRes = hostValidator.validateResource(R.string.required_field, nonEmpty)
                        && hostValidator.validateResource(R.string.error_incorrect_format, new Validator<String>() {
                    @Override
                    public boolean isValid(String value) {
                        URI uri = UriUtils.makeSshUri2("root", value, 22);
                        return uri != null;
                    }
                });
            }

            Validator<String> validPort = new Validator<String>() {
                @Override
                public boolean isValid(String value) {
                    // Empty input passes this check because the nonEmpty check runs before it.
                    // Text that is not a number, values too large for an int and negative numbers
                    // fail this check.
                    if (TextUtils.isEmpty(value)) {
                        return true;
                    }
                    try {
                        int port = Integer.parseInt(value);
                        return port >= 0 && port < 65536;
                    } catch (NumberFormatException e) {
                        return false;
                    }
                }
            };

            // From here on, each field's result is and-ed with validRes last. Every visible field
            // is therefore checked and shows its own error, even after an earlier field has
            // already failed.
            if (portField.getVisibility() == View.VISIBLE) {
                validRes = portValidator.validateResource(R.string.required_field, nonEmpty)
                        && portValidator.validateResource(R.string.error_incorrect_port, validPort) && validRes;
            }

            // The destination port is skipped for dynamic rules, in step with the host check
            // above.
            if (!getSelectedType().equals("Dynamic Rule")) {
                validRes = destPortValidator.validateResource(R.string.required_field, nonEmpty)
                        && destPortValidator.validateResource(R.string.error_incorrect_port, validPort) && validRes;
            }

            if (boundAddressField.getVisibility() == View.VISIBLE) {
                validRes = boundAddressValidator.validateResource(R.string.error_incorrect_format, new Validator<String>() {
                    @Override
                    public boolean isValid(String value) {
                        String boundAddress = textOrDefault(boundAddressField);
                        URI uri = UriUtils.makeSshUri2("root", boundAddress, 22);
                        return "*".equals(boundAddress) || uri != null;
                    }
                }) && validRes;
            }

            result = validRes;
        }
        return result;
    }

    private void fillFormFromRule() {
        // In create mode the form keeps the defaults from the layout.
        if (rule != null) {
            String type = rule.getType();

            // Ports are stored as ints, so a rule saved with an empty port shows "0" here, because
            // parsePort turns empty text into 0.
            portField.setText(String.valueOf(rule.getLocalPort()));
            destPortField.setText(String.valueOf(rule.getRemotePort()));
            hostField.setText(rule.getHost());
            boundAddressField.setText(rule.getBoundAddress());

            // Selects the host again; selectPreselectedHost has already done this with the same
            // hostId.
            Host host = AdapterRegistry.getInstance().getHostsDBAdapter().getApplicationModel(hostId);
            hostPicker.selectHost(host);

            // A type outside these three strings leaves the spinner where it is. setSelection only
            // records the choice; SpinnerSelectionListener applies the matching layout when the
            // spinner reports the selection.
            if ("Local Rule".equals(type)) {
                typeSpinner.setSelection(0);
            } else if ("Remote Rule".equals(type)) {
                typeSpinner.setSelection(1);
            } else if ("Dynamic Rule".equals(type)) {
                typeSpinner.setSelection(2);

                // A dynamic rule has no destination, so the host and destination port fields are
                // cleared instead of showing stored values.
                hostField.setText("");
                destPortField.setText("");
            }

            updateHints(type);
        }
    }

    private void updateHints(String type) {
        // Each hint is wrapped in small tags and passed through Html.fromHtml, so it is drawn in
        // smaller text. The bound address hint is set for every type.
        boundAddressField.setHint(Html.fromHtml(String.format("<small>%s</small>", getString(R.string.hint_pf_bound_address))));
        switch (type) {
            case "Local Rule":
                hostField.setHint(Html.fromHtml(String.format("<small>%s</small>", getString(R.string.hint_dest_host))));
                portField.setHint(Html.fromHtml(String.format("<small>%s</small>", getString(R.string.hint_local_port))));
                destPortField.setHint(Html.fromHtml(String.format("<small>%s</small>", getString(R.string.hint_dest_port))));
                break;
            // For remote rules the local and destination port hints are swapped compared with
            // local rules.
            case "Remote Rule":
                hostField.setHint(Html.fromHtml(String.format("<small>%s</small>", getString(R.string.hint_dest_host))));
                portField.setHint(Html.fromHtml(String.format("<small>%s</small>", getString(R.string.hint_dest_port))));
                destPortField.setHint(Html.fromHtml(String.format("<small>%s</small>", getString(R.string.hint_local_port))));
                break;
            // Any other type, dynamic included, sets only the port hint and leaves the host and
            // destination port hints as they were.
            default:
                portField.setHint(Html.fromHtml(String.format("<small>%s</small>", getString(R.string.hint_pf_dynamic_local))));
                break;
        }
    }

    private void setDestinationVisible(boolean visible) {
        // Passing true hides both destination rows and passing false shows them. The dynamic
        // layout passes true, and the local and remote layouts pass false.
        final int visibility = visible ? View.GONE : View.VISIBLE;
        destinationPortLayout.setVisibility(visibility);
        destinationHostLayout.setVisibility(visibility);
    }

    private void setLocalRuleLayout() {
        setDestinationVisible(false);
        updateHints("Local Rule");
        boundAddressLayout.setVisibility(View.VISIBLE);
        helpImage.setImageResource(R.drawable.pf_help_local);
        localHostLabel.setText(getString(R.string.host_from));
        localPortLabel.setText(getString(R.string.port_from));
        destinationHostLabel.setText(getString(R.string.host_to));
        destinationPortLabel.setText(getString(R.string.port_to));

        destPortField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    }

    private void setRemoteRuleLayout() {
        setDestinationVisible(false);
        updateHints("Remote Rule");
        // Remote rules hide the bound address row, and the destination port field gets the Done
        // action. The local and dynamic layouts show that row and set Next.
        boundAddressLayout.setVisibility(View.GONE);
        helpImage.setImageResource(R.drawable.pf_help_remote);
        localHostLabel.setText(getString(R.string.host_from));
        localPortLabel.setText(getString(R.string.port_to));
        destinationHostLabel.setText(getString(R.string.host_to));
        destinationPortLabel.setText(getString(R.string.port_from));

        destPortField.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    private void setDynamicRuleLayout() {
        setDestinationVisible(true);
        updateHints("Dynamic Rule");
        boundAddressLayout.setVisibility(View.VISIBLE);
        helpImage.setImageResource(R.drawable.pf_help_dynamic);
        // Only the two local labels change. The destination labels keep the text from the previous
        // type, because their rows are hidden.
        localHostLabel.setText(getString(R.string.dynamic_host));
        localPortLabel.setText(getString(R.string.port));

        destPortField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    }

    private RuleDBModel buildRule() {
        // Empty or unparseable ports become 0, and an empty host or bound address becomes
        // 127.0.0.1. The built rule therefore has a value for every field, including those a
        // dynamic rule hides.
        String type = getSelectedType();
        int port = parsePort(portField);
        int destPort = parsePort(destPortField);
        String destHost = textOrDefault(hostField);
        String boundAddress = textOrDefault(boundAddressField);
        RuleDBModel result;

        // Edit mode changes the existing object in place and returns it. Host and remote port are
        // left unchanged when PortForwardType.Dynamic equals the type, and hostId is narrowed to
        // int for setHostId.
        if (rule != null) {
            rule.setType(type);
            rule.setBoundAddress(boundAddress);
            rule.setLocalPort(port);

            if (!PortForwardType.Dynamic.equals(type)) {
                rule.setHost(destHost);
                rule.setRemotePort(destPort);
            }
            rule.setHostId((int)hostId);
            result = rule;
        } else {
            // Create mode builds a new model without a database id; onSave sets the id after a
            // successful insert.
            result = new RuleDBModel(hostId, type, boundAddress, port, destHost, destPort);
        }
        return result;
    }

    private String textOrDefault(EditText editText) {
        String result = editText.getText().toString();
        if (TextUtils.isEmpty(result)) {
            result = "127.0.0.1";
        }
        return result;
    }

    private int parsePort(EditText editText) {
        // Empty text yields 0. Any parse failure is swallowed and also yields 0, for example "abc"
        // or a number too large for an int.
        int port = 0;
        try {
            if (!TextUtils.isEmpty(editText.getText().toString())) {
                port = Integer.valueOf(editText.getText().toString());
            }
        } catch (Exception e) {}
        return port;
    }

    private int scaleHelpImage(ImageView helpImageView, float rawImageHeight) {

        Rect rectangle = new Rect();
        Window window = getActivity().getWindow();
        // The visible display frame is the window area not covered by system decorations. On
        // phones its right edge serves as the available width.
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

        int rectWidth;
        if (getResources().getBoolean(R.bool.isTablet)) {
            // On tablets the width is fixed at 550 dp converted to pixels; for example, at density
            // 2.0 that is 1100 px.
            int defWidth = 550;
            rectWidth = (int)(defWidth*getResources().getDisplayMetrics().density);
        } else {
            rectWidth = rectangle.right;
        }

        ViewGroup.LayoutParams helpImageParams = helpImageView.getLayoutParams();
        // Example: on a phone whose frame ends at x = 1080, scale is 0.9. The main help image
        // (800) then gets 720 px and the bound address image (430) gets 387 px. The layout params
        // are changed in place, and the same height is returned for the slide animation.
        float scale = rectWidth / 1200.0f;
        helpImageParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        helpImageParams.height  = (int) (rawImageHeight * scale);
        helpImageView.setLayoutParams(helpImageParams);

        int imageHeight = (int)(scale * rawImageHeight);
        return imageHeight;
    }

    private String getSelectedType() {
        String type;
        // ArrayAdapter ids equal positions, so this is the selected index. Any index other than 0,
        // 1 or 2 falls back to "Local Rule". These type strings are stored in the rule and
        // compared throughout the fragment.
        int selectedItem = (int) typeSpinner.getSelectedItemId();
        switch (selectedItem) {
            case 0:
                type = "Local Rule".toString();
                break;
            case 1:
                type = "Remote Rule".toString();
                break;
            case 2:
                type = "Dynamic Rule".toString();
                break;
            default:
                type = "Local Rule".toString();
        }
        return type;
    }

    private void reportRuleCreated() {
        // buildRule is called again here. Because rule is already set, it refreshes the saved
        // object from the form and returns it. The action keeps the text before the first space,
        // so "Remote Rule" gives "Rule Created Remote". The duration is measured in milliseconds
        // since onStart.
        String type = buildRule().getType();
        String action = String.format("%s %s", "Rule Created", type.substring(0, type.indexOf(" ")));
        long duration = System.currentTimeMillis() - startTime;
        AnalyticsTracker.getInstance().sendDurationEvent("Port Forwarding", action, duration);
    }

    private void showToast(int toastMessageId){
        Toast toast = Toast.makeText(getActivity(), toastMessageId, Toast.LENGTH_SHORT);
        toast.show();
    }

    private class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int selectedItem, long id) {
            // Positions other than 0, 1 and 2 change nothing.
            switch (selectedItem){
                case 0:
                    setLocalRuleLayout();
                    break;
                case 1:
                    setRemoteRuleLayout();
                    break;
                case 2:
                    setDynamicRuleLayout();
                    break;

            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            //do nothing
        }
    }

    private class HelpClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.advanced_text_view:
                    // The drawable is loaded only when the user taps the text. The pre-draw
                    // listener removes itself and rescales the image once, just before its next
                    // frame.
                    boundAddressHelpImage.setImageDrawable(getResources().getDrawable(R.drawable.pf_help_bound_address));

                    ViewTreeObserver observer = boundAddressHelpImage.getViewTreeObserver();
                    observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            boundAddressHelpImage.getViewTreeObserver().removeOnPreDrawListener(this);
                            scaleHelpImage(boundAddressHelpImage, RAW_BOUND_ADDRESS_IMAGE_HEIGHT);
                            return true;
                        }
                    });

                    // The height is computed before choosing a direction. The image slides within
                    // the bound address row, hiding when it is on screen and showing otherwise.
                    int imageHeight = scaleHelpImage(boundAddressHelpImage, RAW_BOUND_ADDRESS_IMAGE_HEIGHT);
                    if (boundAddressHelpImage.isShown()) {
                        SlideAnimations.hideWithSlide(boundAddressHelpImage, boundAddressLayout, imageHeight, HELP_LAYOUT_ANIM_DURATION);
                    } else {
                        SlideAnimations.showWithSlide(boundAddressHelpImage, boundAddressLayout, imageHeight, HELP_LAYOUT_ANIM_DURATION);
                    }
                    break;
            }
        }
    }

}
