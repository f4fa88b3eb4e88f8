package ex.switchx;

import ex.Client;
import ex.Client.Operation;
import ex.Slot;
import ex.spec.Switch;
import ex.util.EXP2Restful;

import java.io.IOException;

/**
 * Static helpers for the switch card's protocol: slot query, configuration files, coil and TTL
 * states, saved states, odometers, images. A card reached over REST gets each operation through
 * {@link EXP2Restful}, any other card a send and receive on its slot.
 */
public class SwitchCore {

	private SwitchCore() {}

	/**
	 * Sends the operation to the card and fills the reply operation; over REST, the reply's text
	 * is returned, otherwise null.
	 */
	static String sendRecv(Client client, int slot, int chassis, Operation request, Operation reply) throws IOException {
		if (EXP2Restful.Card_Use_RestAPI(client)) {
			return EXP2Restful.send_rest_req(client, EXP2Restful.EXP_2_Rest(request, slot, chassis), request);
		}
		client.opSendRecv(slot, new Operation[]{request}, new Operation[]{reply});
		return null;
	}

	/**
	 * Switch for a switch card, Unknown for a card of another kind. An empty slot answers with a
	 * return code (a RetvalException); past the chassis's last slot the answer is a plain
	 * IOException.
	 */
	public static Slot.Type query(Client client, int slot, int chassis) throws IOException {
		Operation reply = Client.opCreate(Switch.Resp.switchQuery);
		String text = sendRecv(client, slot, chassis, Client.opCreate(Switch.Req.switchQuery), reply);
		int kind = (text != null) ? Integer.parseInt(text.trim()) : (Integer) reply.getArg(1);
		return (kind == Switch.SWITCH_CARD) ? Slot.Type.Switch : Slot.Type.Unknown;
	}
}
