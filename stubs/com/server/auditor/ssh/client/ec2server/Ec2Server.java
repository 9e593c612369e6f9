/*
 * Stand-in for Amazon EC2 (the DescribeInstances call of the EC2 Query API that
 * iaas/aws/loaders/AwsHostsLoader makes through the AWS SDK): a plain HTTP server on 127.0.0.1
 * that answers DescribeInstances, in EC2's XML, with the instances given to it for the region the
 * request is signed for. A request signed with another access key id gets EC2's AuthFailure (the
 * signature itself is not checked). The app reaches it through the setting "aws_ec2_endpoint".
 */
package com.server.auditor.ssh.client.ec2server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Ec2Server implements HttpHandler {

    private static final Pattern CREDENTIAL = Pattern.compile("Credential=([^/]+)/[^/]+/([^/]+)/");

    private final String accessKeyId;
    private final List<String[]> instances = new ArrayList<>();
    private HttpServer server;

    public Ec2Server(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public Ec2Server start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** An instance of the region with its zone, addresses, public DNS name and "Name" tag. */
    public synchronized void addInstance(String region, String instanceId, String zone, String privateIp,
                                         String publicIp, String publicDns, String name) {
        instances.add(new String[]{region, instanceId, zone, privateIp, publicIp, publicDns, name});
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        // The form body, with Action and any filters, is read only to drain it: every request with
        // the right key id gets the DescribeInstances answer with all of its region's instances,
        // where EC2 acts on Action and applies filters.
        byte[] request = new byte[4096];
        while (exchange.getRequestBody().read(request) > 0) {
            continue;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher credential = CREDENTIAL.matcher(authorization == null ? "" : authorization);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        int status = 200;
        if (!credential.find() || !credential.group(1).equals(accessKeyId)) {
            status = 401;
            xml.append("<Response><Errors><Error><Code>AuthFailure</Code><Message>AWS was not able to validate the"
                    + " provided access credentials</Message></Error></Errors><RequestID>1</RequestID></Response>");
        } else {
            xml.append("<DescribeInstancesResponse xmlns=\"http://ec2.amazonaws.com/doc/2016-11-15/\">")
                    .append("<requestId>1</requestId><reservationSet>");
            for (String[] instance : instances) {
                // The region comes from the credential scope rather than from the endpoint, so one
                // server answers for every region:
                // "Credential=KEY/DATE/eu-west-1/ec2/aws4_request" gives KEY as group 1 and
                // eu-west-1 as group 2.
                if (instance[0].equals(credential.group(2))) {
                    // Each instance gets its own reservation and only these fields, with no
                    // instance state, type or other data that EC2 returns.
                    xml.append("<item><reservationId>r-").append(instance[1]).append("</reservationId><instancesSet><item>")
                            .append("<instanceId>").append(instance[1]).append("</instanceId>")
                            .append("<placement><availabilityZone>").append(instance[2]).append("</availabilityZone></placement>")
                            .append("<privateIpAddress>").append(instance[3]).append("</privateIpAddress>")
                            .append("<ipAddress>").append(instance[4]).append("</ipAddress>")
                            .append("<dnsName>").append(instance[5]).append("</dnsName>")
                            .append("<tagSet><item><key>Name</key><value>").append(instance[6])
                            .append("</value></item></tagSet></item></instancesSet></item>");
                }
            }
            xml.append("</reservationSet></DescribeInstancesResponse>");
        }
        byte[] body = xml.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
