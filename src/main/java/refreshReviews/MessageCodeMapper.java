package refreshReviews;

public class MessageCodeMapper {
}
