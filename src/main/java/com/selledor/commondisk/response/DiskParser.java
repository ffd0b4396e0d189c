/*
 * Defines the parsing contract for each backend: five required operations and four optional ones
 * whose default returns null. Callers of the optional methods must therefore handle null from a
 * parser that does not override them.
 */
package com.selledor.commondisk.response;

import android.content.Intent;

import java.util.List;

public abstract class DiskParser {

    public abstract Intent parseLogin(String response);

    public abstract List parseList(String response);

    public abstract Intent parseCreateFolder(String response);

    public abstract Intent parseDelete(String response);

    public abstract Intent parseRename(String response);

    public Intent parseDownloadUrl(String response){
        return null;
    }

    public Intent parseAck(String response){
        return null;
    }

    public Intent parseUploadToken(String response){
        return null;
    }

    public Intent parseCheckResult(String response){
        return null;
    }
}
