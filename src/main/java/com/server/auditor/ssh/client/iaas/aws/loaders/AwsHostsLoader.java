/*
 * Runs on the loader's worker thread, querying each listed region in turn and gathering every
 * instance into one list. For each region a new EC2 client is built with the same static keys. It
 * points either at the region or at the endpoint setting, with the region then used for signing.
 * It pages through DescribeInstances until no next token comes back. Any client error ends the
 * whole load with null, so instances already gathered from earlier regions are dropped.
 */
package com.server.auditor.ssh.client.iaas.aws.loaders;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Reservation;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the EC2 instances of every region in args ("regions", space separated) with the keys
 * "access_key" and "secret_key"; null when EC2 refuses the keys or cannot be reached. The
 * setting "aws_ec2_endpoint" (default shared preferences), when set, is the EC2 address used in
 * place of the region's own.
 */
public class AwsHostsLoader extends AsyncTaskLoader<List<Instance>> {

    public static final String ENDPOINT_SETTING = "aws_ec2_endpoint";

    private final String accessKey;
    private final String secretKey;
    private final String regions;

    public AwsHostsLoader(Context context, Bundle args) {
        super(context);
        accessKey = args.getString("access_key");
        secretKey = args.getString("secret_key");
        regions = args.getString("regions");
    }

    @Override
    public List<Instance> loadInBackground() {
        // The empty default means no override. A set endpoint is used for every region.
        String endpoint = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(ENDPOINT_SETTING, "");
        List<Instance> instances = new ArrayList<>();
        try {
            // Split on single spaces: "us-east-1 eu-west-1" gives two regions, each queried once.
            for (String region : regions.split(" ")) {
                AmazonEC2ClientBuilder builder = AmazonEC2ClientBuilder.standard()
                        .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, secretKey)));
                if (TextUtils.isEmpty(endpoint)) {
                    builder.withRegion(region);
                } else {
                    builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, region));
                }
                AmazonEC2 ec2 = builder.build();
                DescribeInstancesRequest request = new DescribeInstancesRequest();
                DescribeInstancesResult result;
                // The do-while always fetches the first page. Each pass sends the previous page's
                // token, and a null token ends this region.
                do {
                    result = ec2.describeInstances(request);
                    for (Reservation reservation : result.getReservations()) {
                        instances.addAll(reservation.getInstances());
                    }
                    request.setNextToken(result.getNextToken());
                } while (result.getNextToken() != null);
                // Shut down after each region, because every region gets its own client.
                ec2.shutdown();
            }
        } catch (AmazonClientException e) {
            return null;
        }
        return instances;
    }
}
