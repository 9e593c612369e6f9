/*
 * Loads the commands from a history source as snippet items in the background, dropping repeats
 * and naming each by its first word.
 */
package com.server.auditor.ssh.client.ssh.terminal.sidepanel.snippets;

import android.content.Context;

import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

class SnippetListLoader extends SnippetsAsyncLoader {

    private HistoryFragment.CommandSource source;

    public SnippetListLoader(Context context, HistoryFragment.CommandSource source){
        super(context);
        this.source = source;
    }

    @Override
    public List<SnippetItem> loadInBackground(){
        List<SnippetItem> result = new ArrayList<>();
        List<String> commands = source.getCommands();
        if(commands != null && commands.size() > 0){
            HashSet<String> expressions = new HashSet<>();
            for(int i = 0; i < commands.size(); i++){
                String item = commands.get(i);
                // Only the first occurrence counts, ranked size minus index, so ["ls -la", "pwd",
                // "ls -la"] yields ls with 3 and pwd with 2.
                if(!expressions.contains(item)){
                    expressions.add(item);
                    String[] data = commands.get(i).split("\\s+");
                    // If splitting yields no tokens, the whole command becomes the name.
                    String name = data.length > 0 ? data[0] : item;
                    result.add(new SnippetItem(name, commands.get(i),commands.size() - i));
                }
            }
        }
        return result;
    }

}
