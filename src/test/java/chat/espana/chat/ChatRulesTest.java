package chat.espana.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import chat.espana.Chatsi;
import chat.espana.R;
import chat.espana.chat.ChatSession.IrcClient;
import chat.espana.core.ChatsiService;
import chat.espana.core.Connection;
import chat.espana.core.ServerReceiver;
import chat.espana.model.ChatMessage;
import chat.espana.model.ChatRoom;
import chat.espana.prefs.IgnoreList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The rules the chat jobs rest on: the send checks of a channel and the branches of Connection.handleLine. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {

    private ChatSession session;
    private IrcClient other;

    @After
    public void tearDown() {
        if (session != null) {
            session.close();
        }
        if (other != null) {
            other.close();
        }
    }

    /** Refused lines show their warning and never reach the channel; profanity, in any case, goes out masked; the 6th line in 10 s is refused. */
    @Test
    public void sendChecks() throws Exception {
        String channel = ChatSession.unique("#sc");
        other = new IrcClient(ChatSession.unique("Kb"));
        other.send("JOIN " + channel);
        session = ChatSession.connect(ChatSession.unique("Ka"), channel);
        session.show(channel);
        String longLine = new String(new char[201]).replace('\0', 'a');
        String smiles = new String(new char[6]).replace("\0", "\uD83D\uDE00");
        // A snackbar shown behind another waits in a queue that holds it weakly (a GC drops it), so each
        // warning runs out before the next; first the welcome's, shown 15 s after connecting until its OK.
        ChatSession.idle(15000);
        session.activity.findViewById(R.id.snackbar_action).performClick();
        ChatSession.snackbarRunsOut();
        String[][] refused = {   // a line and its warning
                {"llama al 612 34 56 78", "No se permiten números de teléfono"},
                {longLine, "Mensaje demasiado largo (máximo 200 caracteres). Longitud: 201"},
                {smiles, "No puedes enviar más de 5 emojis"},
        };
        for (String[] c : refused) {
            session.type(c[0]);
            assertTrue(c[0], session.screen().contains(c[1]));
            ChatSession.snackbarRunsOut();   // refused lines are no sends: the flood window stays closed
        }
        for (String line : new String[]{"sala 1234567 ok", longLine.substring(1), smiles.substring(2), "eres un CULO"}) {
            session.type(line);
        }
        session.type("linea 5");   // the 5th line in 10 s goes out, then the channel is held
        assertTrue(session.screen().contains("Vas demasiado rápido"));
        session.type("bloqueada");
        for (String line : new String[]{"sala 1234567 ok", longLine.substring(1), smiles.substring(2), "eres un ****", "linea 5"}) {
            other.expect("PRIVMSG " + channel + " :" + line);
        }
        synchronized (other.lines) {
            String all = String.join("\n", other.lines);
            assertFalse(all.contains("612 34") || all.contains(longLine) || all.contains(smiles) || all.contains("bloqueada"));
        }
    }

    /** Each kind of server line lands in the right room, user list, list of rooms or broadcast. */
    @Test
    public void handleLineBranches() {
        Chatsi chatsi = (Chatsi) RuntimeEnvironment.getApplication();
        Connection c = Robolectric.buildService(ChatsiService.class).create().get().getListener();
        new IgnoreList().add(chatsi, "bad", "bad");
        String[] lines = {
                ":srv 001 Me :Welcome", ":Me!~me@h JOIN :#Sala", ":srv 353 Me = #Sala :@Op +Voz Ana Bea",
                ":srv 366 Me #Sala :End", ":srv 352 Me #Sala ~c0de h srv Ana H :0 Ana",
                ":Ana!~c0de@h PRIVMSG #Sala :\u0001ACTION saluda\u0001", ":Ana!~c0de@h PRIVMSG #Sala :\u0001VERSION\u0001",
                ":Op!~op@h MODE #Sala +lo-v 10 Ana Voz", ":Op!~op@h MODE #Sala +b *!*@malo",
                ":Ana!~c0de@h NICK :Anita", ":Voz!~v@h PART #Sala :bye", ":Op!~op@h KICK #Sala Bea :fuera",
                ":Op!~op@h QUIT :adios", ":Anita!~c0de@h PRIVMSG #Sala :hola me",
                ":Eva!~eva@h PRIVMSG Me :hola", ":Bad!~bad@h PRIVMSG Me :spam", ":Bad!~bad@h PRIVMSG #Sala :spam",
                ":srv 322 Me #x 9 :", ":srv 321 Me Channel :Users Name", ":srv 322 Me #a 5 :", ":srv 323 Me :End",
                ":NickServ!s@services NOTICE Me :Nick registrado", ":srv 401 Me x :No such nick",
                ":srv 474 Me #c :Cannot join", ":srv NOTICE Me :aviso del servidor", ":srv 254 Me 3 :channels formed", ":Op!~op@h KICK #Sala Me :out",
                "ERROR :G-Lined"};
        for (String line : lines) {
            c.handleLine(line);
        }
        ChatRoom sala = chatsi.getConversation("#sala");
        assertEquals(1, sala.getKind());
        String[] expected = {"Ana:\u001Dsaluda:c0de:0", "null:Op ha prohibido la entrada a *!*@malo:null",
                "null:Ana ahora es Anita:c0de:1", "null:Voz ha salido de la sala:v:0",
                "null:Bea ha sido expulsado por Op (fuera):*:0", "null:Op se ha desconectado (adios):op:1", "Anita:hola me:c0de:1"};
        assertEquals(Arrays.asList(expected), texts(sala));
        assertEquals(1, sala.getUnreadCount());
        ChatRoom eva = chatsi.getConversation("Eva");
        assertEquals(Arrays.asList("Eva:Conversación privada con Eva:eva:0", "Eva:hola:eva:0"), texts(eva));
        assertEquals(2, eva.getKind());
        assertEquals(1, eva.getMessages().get(0).getType());
        assertNull(chatsi.getConversation("Bad"));
        assertEquals(1, c.getRoomList().size());   // the 322 before 321 is not kept
        assertEquals("#a 5", c.getRoomList().get(0).getLabel() + " " + c.getRoomList().get(0).getCount());
        assertNull(c.getNames("#Sala"));
        assertTrue(texts(chatsi.getConversation("status")).containsAll(Arrays.asList("null:aviso del servidor:null", "null:3 channels formed:null")));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        List<String> sent = new ArrayList<>();
        for (Intent i : app.getBroadcastIntents()) {
            Bundle e = i.getExtras();
            sent.add(i.getAction().replace("broadcast.", "") + " " + e.getString(ServerReceiver.BROAD_STRING_ONE)
                    + (e.containsKey(ServerReceiver.BROAD_STRING_TWO) ? " " + e.getString(ServerReceiver.BROAD_STRING_TWO) : ""));
        }
        assertTrue(sent.toString(), sent.containsAll(Arrays.asList("server.welcome Welcome", "conversation.new null",
                "server.mentions null", "server.channels null", "server.snack Nick registrado", "server.toast No such nick",
                "server.banned #c", "server.kicked #Sala out", "server.glined G-Lined")));
    }

    private static List<String> texts(ChatRoom room) {
        List<String> texts = new ArrayList<>();
        for (ChatMessage m : room.getMessages()) {
            texts.add(m.getName() + ":" + m.getText() + ":" + m.getTime());
        }
        return texts;
    }
}
