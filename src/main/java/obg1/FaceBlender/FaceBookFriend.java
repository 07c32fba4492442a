/*
 * Holds a friend's name and id, sorted case-sensitively by name.
 */
package obg1.FaceBlender;

public class FaceBookFriend implements Comparable<FaceBookFriend> {
	public String name;
	public String id;
	@Override
	public int compareTo(FaceBookFriend another) {
		return this.name.compareTo(another.name);
	}
}
