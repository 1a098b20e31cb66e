package FragmentTasks;

public class ChatMessageAppend {
}
