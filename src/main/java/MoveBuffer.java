/**
 * Stands for the move generator of one search ply. Board only declares one a ply in
 * moveGenerators and releases them; nothing creates one or calls a member.
 */
public class MoveBuffer {
}
