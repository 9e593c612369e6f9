/*
 * Takes the public key and key type from key text whose first line names the algorithm, without
 * decrypting anything. parse reads the algorithm from that header and joins the base64 lines
 * counted by the "Public-Lines" header into "type base64". Only ssh-rsa and ssh-dss are accepted.
 */
package com.server.auditor.ssh.client.keymanager.keyformat;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PuttyKey extends KeyBase {

    private String publicKey;

    PuttyKey(String privateKey, String passPhrase) {
        super(privateKey,passPhrase);
    }

    public void parse() throws IOException {
       // Drops carriage returns before splitting, so CRLF and LF files give the same lines.
       String [] ChunkOfPrivateKey = privateKey.replace("\r", "").split("\n");

       // Matches "Name: value" header lines; group 1 is the value after the colon, such as
       // "ssh-rsa".
       Pattern pattern = Pattern.compile("[^:]+:[\\s]+([\\S]+)[\\s]*");
       String keyType = ChunkOfPrivateKey[0];


        Matcher matcher = pattern.matcher(keyType);
       if (!matcher.matches()) {
           throw new IOException("Can't parse putty key");
       }

        // This local shadows the field and from here holds the SSH name, such as "ssh-rsa", while
        // this.keyType receives "RSA".
        keyType = matcher.group(1);

       StringBuilder publicKey = new StringBuilder();
       publicKey.append(String.format("%s ", keyType));

       if (keyType.equals("ssh-rsa")){
           this.keyType = "RSA";
       } else if (keyType.equals("ssh-dss")){
           this.keyType = "DSA";
       } else {
           throw new org.spongycastle.openssl.PEMException("Can't find key type");
       }

       pattern = Pattern.compile("Public-Lines:[\\s]+([\\d]+)[\\s]*");

       for (int i = 1; i < ChunkOfPrivateKey.length; i++){
           matcher = pattern.matcher(ChunkOfPrivateKey[i]);
           if (matcher.matches()){
               // For "Public-Lines: 6", the six following lines form the base64 body; a count that
               // runs past the end of the text throws ArrayIndexOutOfBoundsException.
               int numberOflines = Integer.parseInt(matcher.group(1));

               for (int j = i+1; j <= i + numberOflines; j++) {
                   publicKey.append(ChunkOfPrivateKey[j].replace("\r","").replace("\n",""));
               }

               // Lines are joined without separators, giving "ssh-rsa AAAA..." that
               // KeyBase.getKeySize can decode.
               this.publicKey = publicKey.toString();
               return;
           }


       }

       // Reached when no Public-Lines header is found.
       throw new org.spongycastle.openssl.PEMException("Can't find public key");
    }

    public String getPublicKey(){
        if (keyType == null) {
            try {
                parse();
            } catch (IOException e) {
                throw new IllegalArgumentException("stub!");
            }
        }
        // Null until parse has completed successfully.
        return publicKey;
    }
}
