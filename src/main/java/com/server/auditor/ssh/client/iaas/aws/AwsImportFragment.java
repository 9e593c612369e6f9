/*
 * Collects AWS access and secret keys plus one or more regions, fetches EC2 instances through
 * AwsHostsLoader, and turns them into ImportedHost entries shown on AwsImportResultFragment.
 * initViews wires the fields, validators and region button, and onViewCreated then pushes the
 * default region onto the button. startImport validates the input and starts loader 1 with a
 * bundle of keys and regions. onCreateLoader shows progress, and onLoadFinished hands the result
 * to onAccountsLoaded. That method destroys the loader, hides progress, and then either flags both
 * key fields or opens the result screen. The region field is shared by the dialog, the button and
 * the loader bundle.
 */
package com.server.auditor.ssh.client.iaas.aws;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.amazonaws.services.ec2.model.Instance;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.iaas.region.RegionDialog;
import com.server.auditor.ssh.client.iaas.aws.loaders.AwsHostsLoader;
import com.server.auditor.ssh.client.iaas.base.ImportedHost;
import com.server.auditor.ssh.client.iaas.base.fragments.ImportFragmentBase;
import com.server.auditor.ssh.client.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.widget.validation.MaterialEditTextValidator;
import com.server.auditor.ssh.client.widget.validation.Validator;

import java.util.ArrayList;
import java.util.List;

public class AwsImportFragment extends ImportFragmentBase<Instance> implements LoaderManager.LoaderCallbacks<List<Instance>> {

    /**
     * Both validators are created in initViews and used by validateInput, so startImport relies on
     * initViews having run first.
     */
    private MaterialEditTextValidator accessKeyValidator;
    private MaterialEditTextValidator secretKeyValidator;
    private MaterialEditText accessKeyField;
    private MaterialEditText secretKeyField;
    private Button regionButton;
    /**
     * Holds the selection as space-separated region names, for example "us-east-1 eu-west-1", as
     * RegionDialog reports them. It is null or empty when nothing is chosen, which validateInput
     * rejects. It is sent to the loader under "regions".
     */
    private String region = "us-east-1";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Imported hosts are placed in a GroupDBModel named from the aws string resource, stored
        // in the base class's importSettings.
        this.importSettings.group = new GroupDBModel(TermiusApplication.getTermiusAppContext().getString(R.string.aws));
        AnalyticsTracker.getInstance().sendScreen(getResources().getString(getTitleRes()));
    }

    @Override
    protected void initViews(final LayoutInflater inflater, final View rootView) {
        LinearLayout container = (LinearLayout)rootView.findViewById(R.id.container);
        // Passing true attaches the AWS form directly inside the base layout's container.
        inflater.inflate(R.layout.aws_import_layout, container, true);

        accessKeyField = (MaterialEditText)rootView.findViewById(R.id.editForAccessKey);
        secretKeyField = (MaterialEditText)rootView.findViewById(R.id.editForSecretKey);
        regionButton = (Button)rootView.findViewById(R.id.regionButton);

        // Any edit to either field clears the error state on both fields, undoing what
        // onAccountsLoaded sets after rejected credentials.
        TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    accessKeyField.setHideUnderline(true);
                    secretKeyField.setHideUnderline(true);
                    accessKeyField.setError(null);
                    secretKeyField.setError(null);
                }
        };

        accessKeyField.addTextChangedListener(textWatcher);
        secretKeyField.addTextChangedListener(textWatcher);

        accessKeyValidator = new MaterialEditTextValidator(accessKeyField);
        secretKeyValidator = new MaterialEditTextValidator(secretKeyField);

        regionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRegionDialog();
            }
        });
    }

    private void openRegionDialog() {
        // The dialog pre-ticks the regions in the current string. Its callback replaces the stored
        // selection, with null when nothing is ticked.
        new RegionDialog(getActivity(), region, new RegionDialog.OnRegionsSelectedListener() {
            @Override
            public void onRegionsSelected(String regions) {
                setRegion(regions);
            }
        }).show();
    }

    /**
     * An empty or null selection shows the choose-region hint in hint color, and any other
     * selection shows the names in black. Nothing is stored while regionButton is still null, so
     * this only takes effect after initViews.
     */
    private void setRegion(String selected){
        if (regionButton != null){
            if (TextUtils.isEmpty(selected)) {
                regionButton.setText(getResources().getString(R.string.choose_region));
                regionButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.label_like_hint_text_color));
            }
            else {
                regionButton.setText(selected);
                regionButton.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.black));
            }
            this.region = selected;
        }


    }

    @Override
    public int getTitleRes() {
        return R.string.import_aws_hosts;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies the default "us-east-1" to the button once the views exist, since setRegion
        // ignores earlier calls.
        setRegion(region);
    }

    @Override
    protected void startImport() {
        if (validateInput()) {
            String accessToken = accessKeyField.getText().toString();
            String secretToken = secretKeyField.getText().toString();
            Bundle bundle = new Bundle();
            bundle.putString("access_key", accessToken);
            bundle.putString("secret_key", secretToken);
            bundle.putString("regions", region);
            // initLoader reuses an existing loader with id 1 and ignores the new bundle.
            // onAccountsLoaded destroys that id so each import runs with the current keys and
            // regions. forceLoad starts the fetch right away.
            getLoaderManager().initLoader(1, bundle, this).forceLoad();
        }
    }

    private boolean validateInput(){
        boolean isInputValid = true;
        // The secret-key validator runs before the && is evaluated, so both fields always show
        // their errors together. The region check only runs once both keys are non-empty.
        boolean isAccessKeyValid = accessKeyValidator.validateResource(R.string.required_field, new Validator<String>() {
            @Override
            public boolean isValid(String input) {
                return !TextUtils.isEmpty(input);
            }
        });
        isInputValid = secretKeyValidator.validateResource(R.string.required_field, new Validator<String>() {
            @Override
            public boolean isValid(String input) {
                return !TextUtils.isEmpty(input);
            }
        }) && isAccessKeyValid;

        if (isInputValid && TextUtils.isEmpty(region)){
            Toast.makeText(getActivity(), R.string.incorrect_region, Toast.LENGTH_LONG).show();
            isInputValid = false;
        }
        return isInputValid;
    }

    /**
     * Labels and the tag count travel as fragment arguments, while hosts, group and tags are
     * handed over through setters. The action bar title is wrapped in a NullPointerException
     * catch, so a missing action bar does not stop the transition. Adding to the back stack lets
     * Back return to this form.
     */
    private void openResultScreen(List<Instance> hostList){
            Bundle resultBundle = new Bundle();
            resultBundle.putString("group_chosen_label", groupChosenLabel);
            resultBundle.putString("tags_chosen_label", tagsChosenLabel);
            resultBundle.putInt("count_of_tags", this.importSettings.tags.size());
            AwsImportResultFragment resultsFragment = new AwsImportResultFragment();
            resultsFragment.setArguments(resultBundle);
            List<ImportedHost> importedHostList = buildImportedHosts(hostList);
            resultsFragment.setImportedHosts(importedHostList);
            resultsFragment.setGroup(importSettings.group);
            resultsFragment.setTags(importSettings.tags);
            try {
                getActivity().getActionBar().setTitle(resultsFragment.getTitle());
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, resultsFragment);
            transaction.addToBackStack((String)null);
            transaction.commit();
    }

    @Override
    public Loader<List<Instance>> onCreateLoader(int id, Bundle args) {
        // Progress is switched on when the loader is created and off in onAccountsLoaded.
        showProgress(true);
        return new AwsHostsLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<List<Instance>> loader, List<Instance> data) {
        onAccountsLoaded(loader, data);
    }

    /**
     * A null list is treated as rejected credentials and both key fields get the same error. A
     * non-null list, even an empty one, opens the result screen.
     */
    public void onAccountsLoaded(Loader<List<Instance>> loader, final List<Instance> hostList){
        getLoaderManager().destroyLoader(1);
        showProgress(false);
        if (hostList == null) {
            accessKeyField.setHideUnderline(false);
            accessKeyField.setError(getString(R.string.error_wrong_access_secret));
            secretKeyField.setHideUnderline(false);
            secretKeyField.setError(getString(R.string.error_wrong_access_secret));
        } else {
            // Posting the transaction to the main-thread queue runs it after the loader callback
            // returns instead of committing it inside that callback.
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    openResultScreen(hostList);
                    handler.removeCallbacks(this);
                }
            });
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    protected List<ImportedHost> buildImportedHosts(List<Instance> hostsList) {
        List<ImportedHost> importedHostsList = new ArrayList<>();
        for (Instance account : hostsList) {
            List<String> tags = new ArrayList<>();
            String instance = account.getInstanceId();
            // This local variable shadows the region field, so the field keeps the user's
            // selection.
            String region = account.getPlacement().getAvailabilityZone();
            String privateIp = account.getPrivateIpAddress();
            String publicIp = account.getPublicIpAddress();
            if (!TextUtils.isEmpty(instance)) tags.add(instance);
            if (!TextUtils.isEmpty(region)) tags.add(region);
            if (!TextUtils.isEmpty(privateIp)) tags.add(privateIp);
            if (!TextUtils.isEmpty(publicIp)) tags.add(publicIp);

            // The first tag's value is used as the label, or "" when the instance has no tags.
            importedHostsList.add(new ImportedHost(account.getTags().isEmpty()? "" : account.getTags().get(0).getValue(), account.getPublicDnsName(), tags));
        }
        return importedHostsList;
    }
}
