// Stand-in for Weather2's ClientTickHandler: a placeholder until the client half is built.
package weather2;

public class ClientTickHandler {
}
